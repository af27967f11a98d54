// Part of the backend stand-in's folder: the start command's runner. It starts the backend
// stand-in, runs the app's MainActivity under Robolectric (the app's host here) against it, and
// saves a picture of the screen under target/.
package backend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ellanex.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test fun start() {
        val server = BackendServer().start(System.getProperty("port")?.toIntOrNull() ?: 0)
        System.setProperty("ellanex.base", server.url)
        println("Backend stand-in at ${server.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first requests and frames settle before the picture is taken.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
        server.stop()
    }
}

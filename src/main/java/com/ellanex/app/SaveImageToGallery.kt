package com.ellanex.app

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.widget.Toast
import java.net.URL
import kotlin.io.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ينزّل صورة الرسالة ويحفظها في معرض الهاتف. */
internal suspend fun saveImageToGallery(url: String, context: Context) {
    // Download, insert and write failures are all caught here; the user is told the image was not saved.
    val saved = runCatching {
        val bytes = URL(url).readBytes()
        val values = ContentValues().apply {
            put(
                MediaStore.Images.Media.DISPLAY_NAME,
                "ellanex-${System.currentTimeMillis()}.jpg",
            )
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val resolver = context.contentResolver
        val uri =
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("no gallery row")
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
    }.isSuccess
    withContext(Dispatchers.Main) {
        if (saved) showSavedToast(context) else Toast.makeText(context, "تعذر حفظ الصورة", Toast.LENGTH_SHORT).show()
    }
}

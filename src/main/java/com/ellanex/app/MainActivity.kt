package com.ellanex.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The app's start: sets up what the rest of the app relies on, keeps the connection state for the
 * offline banner, shows the navigation host and hands it the links that open the app.
 */
class MainActivity : ComponentActivity() {
    private val isOnline = mutableStateOf(true)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextHolder.init(this)
        AppLogger.install(this)
        ChatPrefs.init(this)
        // Every HomeApi call goes through java.net.URL, which keeps the session only through the
        // default cookie handler.
        CookieHandler.setDefault(CookieManager(PersistentCookieStore(this), CookiePolicy.ACCEPT_ALL))
        ChatWs.open()
        NotifWatcher.start(this)
        watchConnection()
        // A re-created activity has already handled its intent.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { EllanexTheme { AppNavHost(isOnline)() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    private fun watchConnection() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isOnline.value = cm.activeNetwork != null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { runOnUiThread { isOnline.value = true } }
            override fun onLost(network: Network) { runOnUiThread { isOnline.value = false } }
        }
        cm.registerDefaultNetworkCallback(cb)
        networkCallback = cb
    }

    // A tapped notification carries its id and link; a deep link carries its data URI.
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.hasExtra("notif_link")) NotifRouter.open(intent.getIntExtra("notif_id", 0), intent.getStringExtra("notif_link").orEmpty())
        // The link waits in DeepLinkRouter's slot and is taken out as it is routed.
        DeepLinkRouter.set(intent.data ?: return)
        DeepLinkRouter.pendingUri?.let { DeepLinkRouter.set(null); route(it) }
    }

    companion object {
        private val specQueue = Channel<String>(Channel.UNLIMITED)
        private val dashboardQueue = Channel<Pair<String, String>>(Channel.UNLIMITED)
        private val pendingOtts = ArrayDeque<String>()

        // Specialist handles to open, and dashboards to open as (handle, role).
        val specLinks: Flow<String> = specQueue.receiveAsFlow()
        val dashboardLinks: Flow<Pair<String, String>> = dashboardQueue.receiveAsFlow()

        // Set by the navigation host; one-time sign-in tokens wait here until it is.
        var pendingOttHandler: ((String) -> Unit)? = null

        fun drainPendingOtt() {
            val handler = pendingOttHandler ?: return
            while (true) handler(synchronized(pendingOtts) { pendingOtts.removeFirstOrNull() } ?: return)
        }

        // ellanex://auth?ott=… (or ?error=…), ellanex://specialist/{handle} and
        // ellanex://dashboard/{handle}?role=…; a web link with the same path routes the same way.
        fun route(uri: Uri) {
            val parts = (if (uri.scheme == "ellanex") listOfNotNull(uri.host) else emptyList()) + uri.pathSegments
            when (parts.firstOrNull()) {
                "auth" -> {
                    uri.getQueryParameter("error")?.let { AuthClient.reportSocialError(it) }
                    uri.getQueryParameter("ott")?.let { ott ->
                        synchronized(pendingOtts) { pendingOtts.addLast(ott) }
                        drainPendingOtt()
                    }
                }
                "specialist" -> parts.getOrNull(1)?.let { specQueue.trySend(it) }
                "dashboard" -> parts.getOrNull(1)?.let { dashboardQueue.trySend(it to (uri.getQueryParameter("role") ?: "specialist")) }
            }
        }
    }
}

package com.ellanex.app

import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL

// Copies the non-expired cookies stored for `url` in the default CookieManager
// onto this connection's Cookie header.
fun HttpURLConnection.attachAppCookies(url: URL) {
    try {
        // Adds no header unless the default handler is a CookieManager.
        val manager = CookieHandler.getDefault() as? CookieManager ?: return
        val cookies = manager.cookieStore.get(url.toURI()).filter { !it.hasExpired() }
        if (cookies.isNotEmpty()) {
            // Two cookies become "a=1; b=2".
            setRequestProperty("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" })
        }
    } catch (_: Exception) {
    }
}

/*
 * Keeps HTTP cookies in an in-memory list that is loaded from shared preferences on construction.
 * The list is written back after each add, successful removal or clear, so cookies outlive the
 * process. Each cookie is stored as six fields (name, value, domain, path, max age, secure flag),
 * each Base64-encoded and joined by '|'. Lookups first drop expired cookies, then match host
 * suffix, path prefix and the secure flag against the URI. The public methods are synchronized on
 * the store, so one lock guards the list.
 */
package com.ellanex.app

import android.content.Context
import android.content.SharedPreferences

import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

class PersistentCookieStore(ctx: Context) : CookieStore {
    private val prefs = ctx.applicationContext.getSharedPreferences("", Context.MODE_PRIVATE)
    /**
     * The list is the live state, and preferences only mirror it through persist().
     */
    private val mem: MutableList<HttpCookie> = mutableListOf()
    // Current storage key; the legacy "cookies" key is dropped on persist.
    private val cookiePrefsKey = "cookies_v2"

    init {
        try {
            val strings = prefs.getStringSet(cookiePrefsKey, null)
                ?: prefs.getStringSet("cookies", emptySet()) // legacy fallback
            strings?.forEach {
                try {
                    decodeCookie(it)?.let { c -> mem.add(c) }
                } catch (_: Exception) {
                    // Skip undecodable old cookies instead of crashing on startup.
                }
            }
        } catch (_: Exception) {
            // Start empty on any read failure.
        }
    }

    // Base64 URL-safe encoding of each cookie field; a prefix marks encoded cookies.
    private fun encode(value: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(value.toByteArray(StandardCharsets.UTF_8))

    /**
     * Invalid Base64 throws here, and the per-cookie catch in init turns that into a skipped
     * cookie.
     */
    private fun decode(value: String): String =
        String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8)

    /**
     * URL-safe Base64 never produces '|', so joining the encoded fields with '|' keeps the later
     * split unambiguous.
     */
    private fun encodeCookie(c: HttpCookie): String = listOf(
        c.name,
        c.value,
        c.domain ?: "",
        c.path ?: "",
        c.maxAge.toString(),
        if (c.secure) "1" else "0",
    ).joinToString("|") { encode(it) }.let { "" + it }

    private fun decodeCookie(serialized: String): HttpCookie? {
        val parts = if (serialized.startsWith("")) {
            serialized.removePrefix("").split('|').map { decode(it) }
        } else {
            // legacy plain format; skipped on decode failure
            serialized.split("", limit = 6)
        }
        // Any record without exactly six fields is rejected as null rather than guessed.
        if (parts.size != 6) return null
        val cookie = HttpCookie(parts[0], parts[1]).apply {
            if (parts[2].isNotEmpty()) domain = parts[2]
            if (parts[3].isNotEmpty()) path = parts[3]
            // An unparsable max age becomes -1, which HttpCookie treats as a cookie that never
            // expires by age.
            maxAge = parts[4].toLongOrNull() ?: -1L
            secure = (parts[5] == "1")
        }
        if (cookie.hasExpired()) return null
        return cookie
    }

    @Synchronized
    private fun persist() {
        try {
            val set = mem.mapTo(mutableSetOf()) { encodeCookie(it) }
            prefs.edit().putStringSet(cookiePrefsKey, set).remove("cookies").commit()
        } catch (_: Exception) {
            // Persisting is best-effort; in-memory cookies still work this session.
        }
    }

    @Synchronized override fun add(uri: URI?, cookie: HttpCookie?) {
        if (uri == null || cookie == null) return
        // Cookies with the same name, domain and path replace each other, so an already-expired
        // incoming cookie works as a deletion.
        mem.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
        if (!cookie.hasExpired()) mem.add(cookie)
        persist()
    }

    @Synchronized override fun get(uri: URI?): MutableList<HttpCookie> {
        if (uri == null) return mutableListOf()
        val host = uri.host ?: return mutableListOf()
        mem.removeAll { it.hasExpired() }
        return mem.filter { c ->
            val domain = (c.domain ?: "").trimStart('.')
            // Leading dots are trimmed. So '.example.com' matches host 'example.com' and
            // 'api.example.com' but not 'badexample.com', and an empty domain matches every host.
            val domainMatch = domain.isEmpty() || host == domain || host.endsWith(".$domain")
            val pathMatch = c.path.isNullOrEmpty() || uri.path.startsWith(c.path)
            val secureMatch = !c.secure || uri.scheme == "https"
            domainMatch && pathMatch && secureMatch
        }.toMutableList()
    }

    @Synchronized override fun getCookies(): MutableList<HttpCookie> = mem.toMutableList()
    @Synchronized override fun getURIs(): MutableList<URI> = mutableListOf()
    @Synchronized override fun remove(uri: URI?, cookie: HttpCookie?): Boolean {
        val removed = mem.remove(cookie); if (removed) persist(); return removed
    }
    @Synchronized override fun removeAll(): Boolean { val g = mem.isNotEmpty(); mem.clear(); persist(); return g }
}

/*
 * AppLogger holds log entries in an in-memory buffer and saves the newest 200 to shared
 * preferences, so entries not yet sent survive a restart. It posts them to the server as JSON in
 * batches of at most 50. install must run first: it sets the context used for storage, reloads the
 * saved list and chains a crash handler. log appends an entry and flushes at crash or error level,
 * or once 20 entries are pending. A flushing flag, set under the lock, keeps one send in flight at
 * a time, and only a 200 response removes the sent entries.
 */
package com.ellanex.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * AppLogger — يرسل سجلات/أعطال التطبيق إلى السيرفر.
 *
 * الاستخدام:
 *   AppLogger.install(this)            // مرة واحدة عند بدء التطبيق (يلتقط الأعطال المباغتة)
 *   AppLogger.log("error", "webview", msg)
 */
object AppLogger {

    private val ENDPOINT = HomeApi.BASE + "/api/mobile_logs.php"
    private const val PREFS = "ellanex_logs"
    private const val KEY = "pending"

    /**
     * Holds entries oldest first, capped at 300.
     */
    private val buffer = mutableListOf<Map<String, Any?>>()
    private var appCtx: Context? = null
    private var flushing = false
    private var restored = false
    private val lock = Any()

    fun install(ctx: Context) {
        // A re-created activity installs again; one crash handler per process is enough.
        val first = appCtx == null
        // The application context is kept rather than the caller's, so a re-created activity is
        // not held by this object.
        appCtx = ctx.applicationContext
        // What the last launch left unsent is the buffer now: the saved list is the unsent one.
        synchronized(lock) { restored = true; buffer.clear(); buffer.addAll(persisted()) }
        // The earlier handler is captured so that, after the crash entry is logged, the crash
        // still reaches it.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        if (first) Thread.setDefaultUncaughtExceptionHandler { t, e ->
            log("crash", "uncaught", (e.message ?: e.toString()).take(500),
                meta = mapOf("thread" to t.name), sync = true)
            prev?.uncaughtException(t, e)
        }
        log("info", "app_start", "launch")
        flush()
    }

    fun log(level: String = "info", tag: String, message: String,
            meta: Map<String, String>? = null, sync: Boolean = false) {
        val entry = mapOf(
            "platform" to "android",
            "app_version" to "1.0",
            "level" to level,
            "tag" to tag.take(64),
            "message" to message.take(1000),
            "meta" to meta
        )
        synchronized(lock) {
            buffer.add(entry)
            // For example, at 301 entries the single oldest entry is dropped.
            if (buffer.size > 300) buffer.subList(0, buffer.size - 300).clear()
            // Saved at once, so an entry not yet sent outlives the app.
            persist(buffer.takeLast(200))
        }
        // The size is read again under the lock because other threads may be appending.
        if (level == "crash" || level == "error" || synchronized(lock) { buffer.size } >= 20) flush(sync)
    }

    fun flush(sync: Boolean = false) {
        val batch: List<Map<String, Any?>>
        synchronized(lock) {
            // While a send is in flight this returns at once, and the new entries wait for a later
            // flush.
            if (flushing || buffer.isEmpty()) return
            flushing = true
            // خذ نسخة (مع إضافة ما هو مُخزَّن محلياً من جلسات فاشلة سابقة، مرة واحدة فقط)
            if (!restored) {
                restored = true
                buffer.addAll(0, persisted())
            }
            // The copy lets the network call run outside the lock.
            batch = buffer.take(50).toList()
        }
        val run = {
            var ok = false
            try {
                val arr = JSONArray()
                for (e in batch) {
                    val o = JSONObject()
                    o.put("platform", e["platform"]); o.put("app_version", e["app_version"])
                    o.put("level", e["level"]); o.put("tag", e["tag"]); o.put("message", e["message"])
                    val m = e["meta"] as? Map<*, *>
                    if (m != null) { val mo = JSONObject(); m.forEach { (k, v) -> mo.put(k.toString(), v.toString()) }; o.put("meta", mo) }
                    arr.put(o)
                }
                val body = JSONObject().put("entries", arr).toString()
                val c = URL(ENDPOINT).openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.connectTimeout = 15000; c.readTimeout = 15000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                ok = c.responseCode == 200
                c.disconnect()
            } catch (_: Exception) { ok = false }
            synchronized(lock) {
                // On a 200, as many front entries as were sent are removed, capped by the current
                // size. On failure everything stays and only the saved copy is rewritten.
                if (ok) { buffer.subList(0, minOf(batch.size, buffer.size)).clear(); persist(buffer.takeLast(200)) }
                else { persist(buffer.takeLast(200)) }
                flushing = false
            }
        }
        // Crash logging passes sync, which waits up to 3 seconds for the post before control
        // returns to the crash handler.
        if (sync) { val t = Thread { run() }; t.start(); try { t.join(3000) } catch (_: Exception) {} }
        else CoroutineScope(Dispatchers.IO).launch { run() }
    }

    private fun prefs() = appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Saved entries come back without meta and with a fixed platform and version. Unparsable
     * stored JSON yields an empty list.
     */
    private fun persisted(): List<Map<String, Any?>> = try {
        val raw = prefs()?.getString(KEY, null) ?: return emptyList()
        val arr = JSONArray(raw); val out = mutableListOf<Map<String, Any?>>()
        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue
            out.add(mapOf("platform" to "android", "app_version" to "1.0",
                "level" to o.optString("level"), "tag" to o.optString("tag"),
                "message" to o.optString("message"))) }
        out
    } catch (_: Exception) { emptyList() }
    private fun persist(list: List<Map<String, Any?>>) {
        try {
            val arr = JSONArray()
            // Only level, tag and message are stored, each converted to a string.
            for (e in list) { val o = JSONObject(); o.put("level", "${e["level"]}"); o.put("tag", "${e["tag"]}"); o.put("message", "${e["message"]}"); arr.put(o) }
            prefs()?.edit()?.putString(KEY, arr.toString())?.apply()
        } catch (_: Exception) {}
    }
}

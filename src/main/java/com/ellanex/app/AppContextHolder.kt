package com.ellanex.app

import android.content.Context

// يستضيف سياق التطبيق لأي كود (مثل AppLogger) لا يملك مرجعاً للـ Activity.
object AppContextHolder {
    @Volatile private var appContext: Context? = null
    /**
     * Keeps the application context rather than the caller's, so no Activity is held.
     */
    fun init(ctx: Context) { appContext = ctx.applicationContext }
    fun get(): Context = appContext
        ?: throw IllegalStateException("AppContextHolder not initialized")
}

package com.ellanex.app

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background notification poller. Every POLL_INTERVAL_MS ms:
 *   1. Fetch the latest notifications.
 *   2. For unread items with id > last-seen, post a system notification
 *      via NotificationManagerCompat.
 *   3. Update SharedPreferences with the highest id we've seen.
 *   4. Clear all posted notifications once nothing is unread.
 */
object NotifWatcher {
    private const val PREFS = "notif_watcher"
    private const val KEY_LAST_SEEN = "last_seen_id"
    private const val CHANNEL_ID = "ellanex-notifications"
    private const val POLL_INTERVAL_MS = 45_000L

    private var job: Job? = null

    private fun lastSeenId(ctx: Context): Int {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAST_SEEN, -1)
    }
    private fun setLastSeenId(ctx: Context, v: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_SEEN, v).apply()
    }

    /** Start the watcher if not already running. Safe to call repeatedly —
     *  checks the active job first. */
    fun start(context: Context) {
        if (job?.isActive == true) return
        ensureChannel(context)
        requestPermissionIfNeeded(context)
        job = CoroutineScope(Dispatchers.IO).launch {
            // Poll until cancelled; failures of a single tick are ignored.
            while (isActive) {
                // The application context keeps the long-running loop from holding on to the
                // caller's context.
                try { pollOnce(context.applicationContext) } catch (_: Throwable) {}
                delay(POLL_INTERVAL_MS)
            }
        }
        AppLogger.log(tag = "notif_watcher", message = "started")
    }

    fun stop() {
        job?.cancel()
        job = null
        AppLogger.log(tag = "notif_watcher", message = "stopped")
    }

    fun isRunning(): Boolean = job?.isActive == true

    /** Run one tick right now, but only while the watcher is running. */
    fun pollNow(context: Context) {
        if (job?.isActive != true) return
        // This one-off tick runs in its own scope, so stop() does not cancel it.
        CoroutineScope(Dispatchers.IO).launch { try { pollOnce(context.applicationContext) } catch (_: Throwable) {} }
    }

    private fun hasPermission(ctx: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission from API 33 on; below that no grant is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionIfNeeded(ctx: Context) {
        if (hasPermission(ctx)) return
        // Only an Activity can show the permission prompt; from other contexts, post() skips
        // silently until the permission is granted.
        if (ctx is Activity) {
            ctx.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7421)
        }
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returning early keeps an existing channel as it is; importance and vibration take effect
        // only when it is first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "إشعارات وعيك",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    suspend fun pollOnce(ctx: Context) {
        // Need a valid session. Guests can't see notifications anyway.
        val me = HomeApi.me()
        // Returning here leaves the stored id untouched, so a guest session never sets the
        // baseline.
        if (me.guest) return

        val (unread, list) = HomeApi.notifications(20)
        val seen = lastSeenId(ctx)

        // On first ever tick `seen == -1`. Establish the baseline without
        // posting — set lastSeenId to the current max (0 for none). After that
        // every new id (>seen) gets posted.
        if (seen >= 0) {
            val fresh = list.filter { !it.read && it.id > seen }.sortedBy { it.id }
            // Limit per-poll so a backlog doesn't spam many system
            // notifications at once.
            val cap = 3
            // The list is sorted by ascending id, so takeLast keeps the newest ones; fresh ids
            // 11..15 post 13, 14 and 15, in that order.
            for (n in fresh.takeLast(cap)) {
                post(ctx, n, unread)
            }
        }
        // An empty list falls back to seen (0 on the first tick), and the next line only ever
        // raises the stored id, so it never moves backward.
        val maxId = list.maxOfOrNull { it.id } ?: maxOf(seen, 0)
        if (maxId > seen) setLastSeenId(ctx, maxId)

        // If nothing is unread any more, clear all posted notifications.
        if (hasPermission(ctx)) {
            withContext(Dispatchers.Main) {
                NotificationManagerCompat.from(ctx).apply {
                    // cancelAll removes every notification this app has shown, not only those
                    // posted by this watcher.
                    if (unread == 0) cancelAll()
                }
            }
        }
    }

    private fun post(ctx: Context, n: HomeApi.Notif, unread: Int) {
        if (!hasPermission(ctx)) return
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notif_id", n.id)
            putExtra("notif_link", n.link)
        }
        // Using n.id as the request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT cannot overwrite another one's extras.
        val pi = PendingIntent.getActivity(
            ctx, n.id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_ellanex)
            .setContentTitle(n.title.ifEmpty { "وعيك" })
            .setContentText(n.message.ifEmpty { "لديك إشعار جديد في وعيك" })
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setSilent(!notifSettings(ctx).getBoolean("sound_on", true))
            .build()
        // Stable per-notif id so posting the same one again replaces it.
        NotificationManagerCompat.from(ctx).notify(n.id, notif)
        AppLogger.log(tag = "notif_watcher", message = "posted notif #${n.id}")
    }
}

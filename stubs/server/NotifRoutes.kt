// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Notifications and their settings.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

val notifRoutes: Map<String, Route> = mapOf(
    "/ajax_get_notifications.php" to { c -> notifications(c) },
    "/ajax_get_notification_stats.php" to { c -> notificationStats(c) },
    "/api/ajax_mark_notification.php" to { c -> markNotification(c) },
    "/api/ajax_clear_all_notifications.php" to { c -> clearAllNotifications(c) },
)

/** Stats requests answered, so a test can tell that a guest sent none. */
val notificationStatsRequests = AtomicInteger()

// These endpoints answer {success: bool, ...} rather than {status: ...}.
private fun answer(ok: Boolean, vararg pairs: Pair<String, Any?>) = json(obj("success" to ok, *pairs))

private fun BackendServer.rowsOf(userId: Int): List<JSONObject> =
    store.table("notifications").filter { it.optInt("user_id") == userId }

/** The newest [limit] notifications that are not archived. */
fun BackendServer.notifications(c: Call): MockResponse {
    val userId = c.userId ?: return answer(false, "message" to "not_logged_in")
    val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    val rows = store.tx {
        rowsOf(userId).filter { it.optInt("is_archived") == 0 }.sortedByDescending { it.optInt("id") }.take(limit)
            .map { JSONObject(it.toString()) }
    }
    return answer(true, "notifications" to JSONArray(rows))
}

fun BackendServer.notificationStats(c: Call): MockResponse {
    notificationStatsRequests.incrementAndGet()
    val userId = c.userId ?: return answer(false, "message" to "not_logged_in")
    return store.tx {
        val rows = rowsOf(userId)
        val (archived, kept) = rows.partition { it.optInt("is_archived") == 1 }
        answer(true, "total" to rows.size, "unread" to kept.count { it.optInt("is_read") == 0 }, "archived" to archived.size)
    }
}

fun BackendServer.markNotification(c: Call): MockResponse {
    val userId = c.userId ?: return answer(false, "message" to "not_logged_in")
    val id = c.body().optInt("id")
    val row = store.tx { rowsOf(userId).firstOrNull { it.optInt("id") == id }?.put("is_read", 1) }
    return answer(row != null)
}

/** Clearing archives every notification of the user, so the stats still count them. */
fun BackendServer.clearAllNotifications(c: Call): MockResponse {
    val userId = c.userId ?: return answer(false, "message" to "not_logged_in")
    store.tx { rowsOf(userId).forEach { it.put("is_archived", 1) } }
    return answer(true)
}

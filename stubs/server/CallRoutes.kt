// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Calls: session state, tokens, the copilot.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime

private const val NOT_SIGNED_IN = "سجّل الدخول أولًا"
private const val NO_SESSION = "الجلسة غير موجودة"
private const val NOT_YOURS = "هذه الجلسة ليست لك"
private const val CANCELLED = "أُلغيت هذه الجلسة"
private const val ENDED = "انتهت هذه الجلسة"
private const val NOT_CONFIRMED = "لم تُؤكَّد الجلسة بعد"
private const val TOO_EARLY = "لم يحن موعد الجلسة بعد، يمكنك الانضمام قبل موعدها بعشر دقائق"
private const val NO_SUMMARY = "لم يُجهَّز ملخص الجلسة بعد"
private const val NO_CHAT = "لا توجد محادثة لهذه الجلسة"

val callRoutes: Map<String, Route> = mapOf(
    "/api/session_state.php" to { c -> sessionState(c) },
    "/api/get_livekit_token.php" to { c -> livekitToken(c) },
    "/api/session_copilot.php" to { c -> sessionCopilot(c) },
)

/** A session is its booking: the room opens 10 minutes before the hour and stays open while live. */
private fun BackendServer.booking(sessionId: Int): JSONObject? =
    store.tx { store.table("bookings").firstOrNull { it.optInt("id") == sessionId } }

/** Why [userId] can't join [b] now, or null when they can. */
private fun whyNot(userId: Int?, b: JSONObject?): String? {
    if (userId == null) return NOT_SIGNED_IN
    if (b == null) return NO_SESSION
    if (userId != b.optInt("client_id") && userId != b.optInt("specialist_id")) return NOT_YOURS
    val start = LocalDate.parse(b.optString("date")).atTime(b.optInt("hour"), 0)
    val now = LocalDateTime.now()
    return when {
        b.optString("status") == "cancelled" -> CANCELLED
        b.optString("status") == "completed" || b.optString("session_status") == "ended" -> ENDED
        b.optString("status") != "confirmed" -> NOT_CONFIRMED
        b.optString("session_status") == "live" -> null
        now.isBefore(start.minusMinutes(10)) -> TOO_EARLY
        now.isAfter(start.plusHours(1)) -> ENDED
        else -> null
    }
}

fun BackendServer.sessionState(c: Call): MockResponse {
    val b = booking(c.query["session_id"]?.toIntOrNull() ?: 0)
    val why = store.tx { whyNot(c.userId, b) }
    return json(obj("status" to if (why == null) "ok" else "error", "can_join" to (why == null),
        "session_status" to store.tx { b?.optString("session_status") }.orEmpty().ifEmpty { "scheduled" },
        "message" to why.orEmpty()))
}

/** A token for the session's room; the first member in rings the other. */
fun BackendServer.livekitToken(c: Call): MockResponse {
    val userId = c.userId ?: return json(obj("status" to "session_expired", "code" to 401))
    if (c.request.getHeader("X-CSRF-Token") != c.session.csrfToken) return fail("رمز الحماية غير صالح", 403)
    val id = c.body().optInt("session_id")
    val b = booking(id)
    store.tx { whyNot(userId, b) }?.let { return fail(it) }
    val room = "session_$id"
    val token = Store.randomToken(24)
    val (otherIn, conv) = store.tx {
        b!!.put("session_status", "live")
        val other = if (userId == b.optInt("client_id")) b.optInt("specialist_id") else b.optInt("client_id")
        val tokens = store.table("livekit_tokens")
        val otherIn = tokens.any { it.optString("room") == room && it.optInt("user_id") == other }
        tokens += obj("token" to token, "room" to room, "user_id" to userId)
        otherIn to (sessionConversation(id)?.optInt("id") ?: 0)
    }
    if (!otherIn) ring(userId, id)
    return json(obj("status" to "ok", "token" to token, "livekit_url" to url.replaceFirst("http", "ws") + "/rtc",
        "room_name" to room, "session_type" to store.tx { b!!.optString("session_type") }.ifEmpty { "video" },
        "booking_id" to id, "conversation_id" to conv))
}

/** Pushes call_incoming to the other member of [sessionId]: the app shows the caller and rings. */
fun BackendServer.ring(callerId: Int, sessionId: Int) {
    val b = booking(sessionId) ?: return
    val caller = store.user(callerId) ?: return
    val (callee, video) = store.tx {
        (if (callerId == b.optInt("client_id")) b.optInt("specialist_id") else b.optInt("client_id")) to
            (b.optString("session_type").ifEmpty { "video" } == "video")
    }
    val data = store.tx { obj("callerId" to callerId, "callerName" to caller.name, "callerAvatar" to caller.avatar,
        "sessionId" to sessionId, "isVideo" to video) }
    pushTo(callee, obj("type" to "call_incoming", "data" to data))
}

/** A declined call goes back to the caller, when both are members of the session. */
fun BackendServer.callFrame(userId: Int, frame: JSONObject) {
    if (frame.optString("type") != "call_reject") return
    val to = frame.optInt("to")
    val sessionId = frame.optInt("sessionId")
    val members = store.tx { booking(sessionId)?.let { setOf(it.optInt("client_id"), it.optInt("specialist_id")) } }
    if (members != setOf(userId, to)) return
    pushTo(to, obj("type" to "call_reject", "data" to obj("from" to userId, "sessionId" to sessionId,
        "reason" to frame.optString("reason"))))
}

/** The session's own conversation (type "session"). Call inside tx. */
private fun BackendServer.sessionConversation(sessionId: Int): JSONObject? =
    store.table("conversations").firstOrNull { it.optString("type") == "session" && it.optInt("session_id") == sessionId }

/** get_state and get_summary (GET), send_tool_to_chat (form POST); for the session's specialist only. */
fun BackendServer.sessionCopilot(c: Call): MockResponse {
    val p = if (c.request.method == "POST") formOf(c) else c.query
    val room = p["room"].orEmpty()
    val sessionId = room.removePrefix("session_").toIntOrNull() ?: 0
    if (store.tx { booking(sessionId)?.optInt("specialist_id") } != c.userId || c.userId == null) {
        return json(obj("success" to false, "message" to NOT_YOURS))
    }
    return store.tx {
        val row = store.table("session_copilot").firstOrNull { it.optString("room") == room }
        when (p["action"]) {
            "get_state" -> json(obj("success" to true, "data" to JSONObject((row ?: JSONObject()).toString())
                .apply { remove("id"); remove("room"); remove("summary") }))
            "get_summary" -> row?.optJSONObject("summary")?.let { json(obj("success" to true, "data" to it)) }
                ?: json(obj("success" to false, "message" to NO_SUMMARY))
            "send_tool_to_chat" -> {
                val conv = sessionConversation(sessionId) ?: return@tx json(obj("success" to false, "message" to NO_CHAT))
                val tools = row?.optJSONArray("suggested_tools")
                for (i in 0 until (tools?.length() ?: 0)) tools!!.getJSONObject(i).let { t ->
                    if (t.optString("slug") == p["tool_slug"]) t.put("share_link_sent", true)
                }
                store.insert("messages", obj("conversation_id" to conv.optInt("id"), "sender_id" to c.userId,
                    "body" to "أداة: " + p["tool_title"].orEmpty(), "type" to "tool",
                    "data" to obj("type" to "tool", "slug" to p["tool_slug"], "title" to p["tool_title"], "url" to p["tool_url"]),
                    "created_at" to now()))
                json(obj("success" to true))
            }
            else -> fail("unknown_action", 400)
        }
    }
}

private fun formOf(c: Call): Map<String, String> = c.request.body.readUtf8().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Conversations and messages.
package backend

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

val chatRoutes: Map<String, Route> = mapOf(
    "/api/get_conversations.php" to { c -> conversationsOf(c) },
    "/api/v2/chat.php" to { c -> if (c.request.method == "GET") chatMessages(c) else chatPost(c) },
    "/api/chat_file.php" to { c -> chatFile(c) },
)

/** Uploaded voice notes and files by stored name. */
internal val chatFiles = ConcurrentHashMap<String, ByteArray>()
/** When each user last reached the chat (a request or a frame): seen in the last two minutes is online. */
private val lastSeen = ConcurrentHashMap<Int, Long>()
private const val PAGE = 20

private fun tsOf(at: String) = runCatching {
    LocalDateTime.parse(at.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toEpochSecond()
}.getOrDefault(0L)
private fun ints(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> it.getInt(i) } } ?: emptyList()
private fun members(conv: JSONObject) = ints(conv.optJSONArray("members"))
private fun BackendServer.conv(id: Int) = store.table("conversations").firstOrNull { it.optInt("id") == id }
private fun BackendServer.messageRow(id: Int) = store.table("messages").firstOrNull { it.optInt("id") == id }
private fun expired() = json(obj("status" to "error", "message" to "session_expired"), 401)

private fun BackendServer.touch(userId: Int) { lastSeen[userId] = System.currentTimeMillis() }

/** The conversation list: the other member, the last message and its time, newest first. */
fun BackendServer.conversationsOf(c: Call): MockResponse {
    val me = c.userId ?: return fail("not_logged_in")
    touch(me)
    val rows = store.tx {
        store.table("conversations").filter { me in members(it) }.map { conv ->
            val last = store.table("messages").filter { it.optInt("conversation_id") == conv.optInt("id") }.maxByOrNull { it.optInt("id") }
            val otherId = members(conv).firstOrNull { it != me } ?: 0
            val other = store.user(otherId)
            val at = last?.optString("created_at") ?: conv.optString("created_at")
            obj("id" to conv.optInt("id"), "type" to conv.optString("type", "private"), "title" to (other?.name ?: ""),
                "last_message" to (last?.let { m -> m.optString("body").ifEmpty { m.optJSONObject("data")?.optString("url")?.substringAfterLast('=') } } ?: ""),
                "last_message_at" to at, "last_message_at_ts" to tsOf(at),
                "other" to obj("id" to otherId, "name" to other?.name, "profile_pic" to other?.avatar, "handle" to other?.handle,
                    "online" to ((lastSeen[otherId] ?: 0L) > System.currentTimeMillis() - 120_000)),
                "context" to obj("session_id" to conv.optInt("session_id")))
        }.sortedByDescending { it.optLong("last_message_at_ts") }
    }
    return json(obj("status" to "ok", "conversations" to JSONArray(rows)))
}

/** A message as the thread reads it, for [viewer] (stars are per user). */
private fun BackendServer.wire(m: JSONObject, viewer: Int): JSONObject {
    val from = store.user(m.optInt("sender_id"))
    val reply = m.optInt("reply_to_message_id").takeIf { it > 0 }?.let { messageRow(it) }
    val reactions = m.optJSONArray("reactions") ?: JSONArray()
    return obj("id" to m.optInt("id"), "from_user_id" to m.optInt("sender_id"), "text" to m.optString("body"),
        "created_at" to m.optString("created_at"), "created_at_ts" to tsOf(m.optString("created_at")),
        "status" to (if (m.optBoolean("read")) "read" else "sent"), "from_name" to from?.name, "from_avatar" to from?.avatar,
        "reply_to_message_id" to m.optInt("reply_to_message_id"), "reply_to_text" to (reply?.optString("body") ?: ""),
        "reply_to_sender" to (reply?.let { store.user(it.optInt("sender_id"))?.name } ?: ""),
        "is_pinned" to (if (m.optBoolean("pinned")) 1 else 0),
        "is_starred" to (if (viewer in ints(m.optJSONArray("starred_by"))) 1 else 0),
        "reactions" to JSONArray((0 until reactions.length()).map { obj("emoji" to reactions.getJSONObject(it).optString("emoji")) }),
        "data" to m.optJSONObject("data"))
}

/** The latest page of a conversation, or the page before before_id; reading marks the others' messages read. */
fun BackendServer.chatMessages(c: Call): MockResponse {
    val me = c.userId ?: return expired()
    touch(me)
    val convId = c.query["conversation_id"]?.toIntOrNull() ?: 0
    val before = c.query["before_id"]?.toIntOrNull() ?: Int.MAX_VALUE
    val (page, readers) = store.tx {
        if (conv(convId)?.let { me in members(it) } != true) return@tx null to emptyList<Int>()
        val all = store.table("messages").filter { it.optInt("conversation_id") == convId }
        val unread = all.filter { it.optInt("sender_id") != me && !it.optBoolean("read") }
        unread.forEach { it.put("read", true) }
        all.filter { it.optInt("id") < before }.sortedBy { it.optInt("id") }.takeLast(PAGE).map { wire(it, me) } to
            unread.map { it.optInt("sender_id") }.distinct()
    }
    page ?: return fail("not_a_member")
    readers.forEach { pushTo(it, updateFrame(convId, 0, "read")) }
    return json(obj("status" to "ok", "context" to obj("type" to "private"), "messages" to JSONArray(page)))
}

/** A frame for the other members: a message was edited, reacted to, deleted, pinned or read. */
private fun updateFrame(convId: Int, messageId: Int, action: String) = obj("type" to "chat_update",
    "data" to obj("payload" to obj("type" to "chat_update", "conversation_id" to convId, "message_id" to messageId, "action" to action)))

private fun BackendServer.pushOthers(convId: Int, from: Int, frame: JSONObject) =
    store.tx { conv(convId)?.let { members(it) } ?: emptyList() }.filter { it != from }.forEach { pushTo(it, frame) }

/**
 * Stores a message from [userId] in [convId], pushes it to the other members as a chat_message
 * frame (keys as the chat list and thread read them) and tells them with a notification.
 * Null when [userId] is no member of the conversation.
 */
fun BackendServer.sendChatAs(userId: Int, convId: Int, text: String, replyTo: Int = 0, data: JSONObject? = null): JSONObject? {
    touch(userId)
    val at = now()
    val row = store.tx {
        if (conv(convId)?.let { userId in members(it) } != true) return@tx null
        store.insert("messages", obj("conversation_id" to convId, "sender_id" to userId, "body" to text,
            "type" to (data?.optString("type") ?: "text"), "created_at" to at, "reply_to_message_id" to replyTo,
            "data" to data, "reactions" to JSONArray(), "starred_by" to JSONArray(), "pinned" to false, "read" to false))
    } ?: return null
    val from = store.user(userId)
    val reply = replyTo.takeIf { it > 0 }?.let { store.tx { messageRow(it) } }
    val payload = obj("type" to "chat_message", "conversation_id" to convId, "message_id" to row.getInt("id"),
        "sender" to obj("id" to userId, "name" to from?.name), "body" to text, "created_at" to at,
        "media" to data?.optString("url"), "media_type" to data?.optString("type"),
        "fromId" to userId, "text" to text, "status" to "sent", "fromName" to from?.name, "fromAvatar" to from?.avatar,
        "timestamp" to tsOf(at), "data" to data, "reply_to_message_id" to replyTo,
        "reply_to_text" to (reply?.optString("body") ?: ""), "reply_to_sender" to (reply?.let { store.user(it.optInt("sender_id"))?.name } ?: ""))
    pushOthers(convId, userId, obj("type" to "chat_message", "data" to obj("payload" to payload)))
    store.tx { members(conv(convId)!!) }.filter { it != userId }.forEach {
        store.notify(it, "chat", "رسالة جديدة من ${from?.name ?: ""}", text.ifEmpty { "مرفق" }, "/chat?conv=$convId")
    }
    return payload
}

/** The private conversation of two users, made on first use. */
private fun BackendServer.privateConv(a: Int, b: Int): Int = store.tx {
    store.table("conversations").firstOrNull { it.optString("type") == "private" && members(it).toSet() == setOf(a, b) }
        ?: store.insert("conversations", obj("members" to JSONArray(listOf(a, b)), "type" to "private", "session_id" to 0, "created_at" to now()))
}.getInt("id")

fun BackendServer.chatPost(c: Call): MockResponse {
    val me = c.userId ?: return expired()
    if (c.request.getHeader("X-CSRF-Token") != c.session.csrfToken) return fail("Invalid CSRF token.", 403)
    if (c.request.getHeader("Content-Type")?.startsWith("multipart/") == true) return chatUpload(c, me)
    return json(chatActionAs(me, c.body()))
}

/** One JSON action of chat.php by [me]: send (to a conversation or a user), forward, edit, react, delete, pin, star. */
fun BackendServer.chatActionAs(me: Int, b: JSONObject): JSONObject {
    touch(me)
    val action = b.optString("action")
    val error = { msg: String -> obj("status" to "error", "message" to msg) }
    if (action == "send" || action == "forward") {
        val convId = if (b.has("targetUserId")) privateConv(me, b.getInt("targetUserId")) else b.optInt("convId")
        val source = if (action == "forward") store.tx { messageRow(b.optInt("forward_message_id")) }
            ?.takeIf { m -> store.tx { conv(m.optInt("conversation_id"))?.let { me in members(it) } == true } } ?: return error("not_found")
        else null
        val text = source?.optString("body") ?: b.optString("text").trim()
        if (text.length > 4000) return error("message_too_long")
        val payload = sendChatAs(me, convId, text, b.optInt("reply_to_message_id"), source?.optJSONObject("data") ?: b.optJSONObject("data"))
            ?: return error("not_a_member")
        return obj("status" to "ok", "conversation_id" to convId, "payload" to payload)
    }
    val id = b.optInt("message_id")
    val emoji = b.optString("emoji")
    val convId = store.tx {
        val m = messageRow(id) ?: return@tx -1
        val mine = m.optInt("sender_id") == me
        if (conv(m.optInt("conversation_id"))?.let { me in members(it) } != true) return@tx -1
        val reactions = m.getJSONArray("reactions")
        fun dropReaction() = (reactions.length() - 1 downTo 0).firstOrNull {
            reactions.getJSONObject(it).let { r -> r.optInt("user_id") == me && r.optString("emoji") == emoji }
        }?.let { reactions.remove(it) }
        val stars = m.getJSONArray("starred_by")
        when (action) {
            // Only the sender may change or remove a message.
            "edit" -> if (mine) m.put("body", b.optString("text").trim()).put("edited", true) else return@tx 0
            "delete_message" -> if (mine) store.table("messages").remove(m) else return@tx 0
            "add_reaction" -> { dropReaction(); reactions.put(obj("emoji" to emoji, "user_id" to me)) }
            "remove_reaction" -> dropReaction() ?: return@tx 0
            "pin_message", "unpin_message" -> m.put("pinned", action == "pin_message")
            "star_message" -> if (me !in ints(stars)) stars.put(me)
            "unstar_message" -> (0 until stars.length()).firstOrNull { stars.getInt(it) == me }?.let { stars.remove(it) }
            else -> return@tx -1
        }
        m.optInt("conversation_id")
    }
    return when (convId) {
        -1 -> error("not_found")
        0 -> error(if (action == "remove_reaction") "not_found" else "not_allowed")
        else -> { pushOthers(convId, me, updateFrame(convId, id, action)); obj("status" to "ok") }
    }
}

/** send_voice and send_file: multipart fields action, convId, reply_to_message_id and the file. */
private fun BackendServer.chatUpload(c: Call, me: Int): MockResponse {
    val boundary = c.request.getHeader("Content-Type")!!.substringAfter("boundary=")
    val body = c.request.body.readByteArray()
    val text = String(body, Charsets.ISO_8859_1)
    val fields = HashMap<String, String>()
    var file: Pair<String, ByteArray>? = null
    for (part in text.split("--$boundary").drop(1).dropLast(1)) {
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val name = head.substringAfter("name=\"").substringBefore('"')
        if ("filename=\"" in head) file = head.substringAfter("filename=\"").substringBefore('"') to content.toByteArray(Charsets.ISO_8859_1)
        else fields[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    }
    val (fileName, bytes) = file ?: return fail("no_file")
    val voice = fields["action"] == "send_voice"
    val stored = "${System.nanoTime()}-$fileName"
    chatFiles[stored] = bytes
    val data = obj("type" to (if (voice) "voice" else "file"), "url" to "$url/api/chat_file.php?f=$stored")
    val convId = fields["convId"]?.toIntOrNull() ?: 0
    val payload = sendChatAs(me, convId, "", fields["reply_to_message_id"]?.toIntOrNull() ?: 0, data) ?: return fail("not_a_member")
    return json(obj("status" to "ok", "conversation_id" to convId, "payload" to payload))
}

private fun chatFile(c: Call): MockResponse {
    val bytes = chatFiles[c.query["f"]] ?: return fail("not_found", 404)
    return MockResponse().setBody(okio.Buffer().write(bytes))
}

/** Typing: {type:"update", channel:"chat", data:{type:"typing", convId, typing}} goes on to the other members. */
fun BackendServer.chatFrame(userId: Int, frame: JSONObject) {
    val d = frame.optJSONObject("data") ?: return
    if (frame.optString("type") != "update" || d.optString("type") != "typing") return
    touch(userId)
    val convId = d.optInt("convId")
    if (store.tx { conv(convId)?.let { userId in members(it) } } != true) return
    pushOthers(convId, userId, obj("type" to "typing", "data" to obj("type" to "typing", "convId" to convId,
        "typing" to d.optBoolean("typing"), "from" to obj("id" to userId.toString(), "name" to store.user(userId)?.name))))
}

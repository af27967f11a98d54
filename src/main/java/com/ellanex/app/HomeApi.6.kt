package com.ellanex.app

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object HomeApi {

    suspend fun notifications(limit: Int): Pair<Int, List<Notif>> = try {
        val root = get("/ajax_get_notifications.php?limit=$limit")
        if (!root.optBoolean("success", false)) 0 to emptyList()
        else {
            val arr = root.optJSONArray("notifications")
            val list = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A notification with neither is_read nor seen counts as read, so missing flags
                // never raise the unread count.
                Notif(
                    id = o.optInt("id"),
                    title = o.optStr("title"),
                    message = o.optStr("message"),
                    createdAt = o.optStr("created_at"),
                    read = o.optInt("is_read", o.optInt("seen", 1)) == 1,
                    type = o.optStr("type"),
                    category = o.optStr("category"),
                    action = o.optStr("action"),
                    link = o.optStr("link"),
                )
            }
            // The unread count covers only this fetched page, so it can never exceed limit.
            list.count { !it.read } to list
        }
    } catch (_: Exception) { 0 to emptyList<Notif>() }

    /**
     * Notification counts from /ajax_get_notification_stats.php. Guests and
     * failed requests get empty stats.
     */
    suspend fun notificationStats(): NotifStats = try {
        // Guests get empty stats without any request being made.
        if (me().guest) NotifStats()
        else {
            val root = get("/ajax_get_notification_stats.php")
            if (!root.optBoolean("success", false)) NotifStats()
            else NotifStats(
                ok = true,
                total = root.optInt("total", 0),
                unread = root.optInt("unread", 0),
                archived = root.optInt("archived", 0)
            )
        }
    } catch (_: Exception) { NotifStats() }

    /** Marks one notification read via POST /api/ajax_mark_notification.php. */
    suspend fun markNotificationRead(id: Int): Boolean = try {
        val body = JSONObject().put("id", id)
        postJson("/api/ajax_mark_notification.php", body).optBoolean("success", false)
    } catch (_: Exception) { false }

    /** Marks many read one-by-one. True if every mark succeeded. */
    suspend fun markAllNotificationsRead(ids: List<Int>): Boolean {
        var allOk = true
        // There is no early exit, so every id is tried even after a failure. An empty list returns
        // true.
        for (id in ids) if (!markNotificationRead(id)) allOk = false
        return allOk
    }

    /** Clears the whole list; sends an empty body. */
    suspend fun clearAllNotifications(): Boolean = try {
        postJson("/api/ajax_clear_all_notifications.php", JSONObject())
            .optBoolean("success", false)
    } catch (_: Exception) { false }

    /** Chat preference flags. */
    fun chatFlags(): ChatPrefs = ChatPrefs

    // ── Per-conversation unread tally, kept locally ──
    private val chatUnread = ConcurrentHashMap<Int, Int>()
    fun chatUnreadCount(convId: Int): Int = chatUnread[convId] ?: 0
    /**
     * Ids of zero or below are ignored. markConvRead removes the entry, so the count reads 0
     * again.
     */
    fun bumpConvUnread(convId: Int) { if (convId > 0) chatUnread[convId] = (chatUnread[convId] ?: 0) + 1 }
    fun markConvRead(convId: Int) { chatUnread.remove(convId) }

    // ── Last chat quota seen ──
    @Volatile private var lastChatQuota: ChatQuota? = null
    fun getLastChatQuota(): ChatQuota? = lastChatQuota

    @Volatile private var chatConversationMemory: List<Conversation>? = null
    private val chatMessageMemory = ConcurrentHashMap<Int, List<ChatMessage>>()

    fun cachedConversations(): List<Conversation>? = chatConversationMemory
    fun cachedConversationMessages(convId: Int): List<ChatMessage>? = chatMessageMemory[convId]

    fun rememberConversationMessages(convId: Int, messages: List<ChatMessage>) {
        // Ids of zero or below are not stored. Each call replaces the whole list for that
        // conversation.
        if (convId > 0) chatMessageMemory[convId] = messages
    }

    private fun clearChatMemory() {
        chatConversationMemory = null
        chatMessageMemory.clear()
    }

    /**
     * List chat conversations. GET /api/get_conversations.php (envelope
     * {status, conversations[]}). Each item: {id, type, title, last_message,
     * last_message_at, other{id,name,profile_pic,online,handle}, context{session_id}}.
     * The result is also kept in memory for [cachedConversations].
     */
    suspend fun conversations(): List<Conversation> = try {
        // The memory is replaced only on a parsed success. Errors, a non-ok status or a missing
        // array leave the previous list cached.
        val root = get("/api/get_conversations.php")
        if (root.optStr("status") != "ok") emptyList()
        else {
            val arr = root.optJSONArray("conversations")
            if (arr == null) emptyList()
            else (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val other = o.optJSONObject("other")
                // Each name and picture tries the nested other object first, then the flat other_*
                // key, then the plain key. If all are missing, the result is empty.
                val name = other?.optStr("name").orEmpty()
                    .ifEmpty { o.optStr("other_name").ifEmpty { o.optStr("name") } }
                val pic = other?.optStr("profile_pic").orEmpty()
                    .ifEmpty { o.optStr("other_avatar").ifEmpty { o.optStr("profile_pic") } }
                // Online may come as a boolean or as 1, on the item or under other. optBoolean
                // does not read 1 as true, so the int checks are also needed.
                val online = o.optBoolean("online", false) ||
                    (other?.optBoolean("online", false) ?: false) ||
                    (o.optInt("online", 0) == 1) || ((other?.optInt("online", 0) ?: 0) == 1)
                // The user and session ids prefer the nested objects and fall back to the flat
                // keys. If every source is missing, the id is 0.
                Conversation(
                    id = o.optInt("id"),
                    type = o.optStr("type"),
                    title = o.optStr("title"),
                    lastMessage = o.optStr("last_message"),
                    lastMessageAt = o.optStr("last_message_at"),
                    otherUserId = other?.optInt("id", o.optInt("other_user_id")) ?: o.optInt("other_user_id"),
                    otherName = name,
                    otherPic = pic,
                    otherOnline = online,
                    lastMessageAtTs = o.optLong("last_message_at_ts", 0L),
                    sessionId = o.optJSONObject("context")?.optInt("session_id") ?: o.optInt("session_id"),
                    handle = other?.optStr("handle").orEmpty(),
                )
            }.also { chatConversationMemory = it }
        }
    } catch (_: Exception) { emptyList() }

}

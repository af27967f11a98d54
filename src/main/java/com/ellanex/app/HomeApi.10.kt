package com.ellanex.app

object HomeApi {

    @Volatile
    private var csrfToken: String? = null

    @Volatile
    private var lastChatQuota: ChatQuota? = null

    /**
     * Constructing this exception fires SessionEvents.notifyExpired() as a side effect, even if
     * the instance is never thrown.
     */
    class AuthRequired : Exception("session_expired") {
        init {
            SessionEvents.notifyExpired()
        }
    }

    /**
     * Returns the [ChatMessage] thread for a conversation together with whether it is a
     * trainee cohort (group) chat.
     *
     * Pagination: pass [beforeId] to page older messages (`before_id`). Only the latest
     * page (beforeId == null) is passed to [rememberConversationMessages]; older pages are
     * returned but not cached.
     */
    suspend fun chatMessagesDetail(
        convId: Int,
        beforeId: Int? = null
    ): Pair<List<ChatMessage>, Boolean> {
        // Non-positive ids return an empty result without making a request.
        if (convId <= 0)
            return Pair(emptyList<ChatMessage>(), false)
        return try {
            val url = if (beforeId != null && beforeId > 0) {
                "/api/v2/chat.php?conversation_id=$convId&before_id=$beforeId"
            } else {
                "/api/v2/chat.php?conversation_id=$convId"
            }
            val json = get(url)
            if (optStr(json, "status") == "error")
                return Pair(emptyList<ChatMessage>(), false)
            val context = json.optJSONObject("context")
            val isGroup = context != null && optStr(context, "type") == "trainee_cohort"
            // Refresh the cached quota whenever the server reports it; a missing quota keeps
            // the last known value.
            json.optJSONObject("quota")?.let { lastChatQuota = ChatQuota(optStr(it, "status"), it.optInt("remaining_messages")) }
            // A "data" array is accepted when "messages" is absent. If neither exists, the group
            // flag is still returned.
            val arr = json.optJSONArray("messages") ?: json.optJSONArray("data")
                ?: return Pair(emptyList<ChatMessage>(), isGroup)
            val list = (0 until arr.length()).mapNotNull { i ->
                val m = arr.optJSONObject(i) ?: return@mapNotNull null
                val reactionsArr = m.optJSONArray("reactions")
                val reactions = if (reactionsArr != null) {
                    (0 until reactionsArr.length()).mapNotNull {
                        // Reactions that are not objects or have an empty emoji are dropped.
                        reactionsArr.optJSONObject(it)?.let { r -> optStr(r, "emoji") }?.takeIf { e -> e.isNotEmpty() }
                    }
                } else emptyList()
                // Voice, file and tool fields are filled only when data.type matches. Otherwise
                // they stay "".
                ChatMessage(
                    id = m.optInt("id"),
                    fromUserId = m.optInt("from_user_id"),
                    text = optStr(m, "text"),
                    createdAt = optStr(m, "created_at"),
                    deliveryStatus = optStr(m, "status"),
                    senderName = optStr(m, "from_name"),
                    senderAvatar = optStr(m, "from_avatar"),
                    replyToText = optStr(m, "reply_to_text"),
                    replyToSender = optStr(m, "reply_to_sender"),
                    isPinned = m.optInt("is_pinned", 0) == 1,
                    isStarred = m.optInt("is_starred", 0) == 1,
                    reactions = reactions,
                    createdAtTs = m.optLong("created_at_ts"),
                    // Voice note URL from a {type:"voice"} structured payload.
                    voiceUrl = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "voice" }
                        ?.let { optStr(it, "url") } ?: "",
                    // Quoted message id from either the `reply_to` object or the bare
                    // `reply_to_message_id` field.
                    replyToMessageId = m.optJSONObject("reply_to")?.optInt("id")
                        ?: m.optInt("reply_to_message_id"),
                    // File attachment: {type:"file"} structured payload.
                    fileUrl = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "file" }
                        ?.let { optStr(it, "url") } ?: "",
                    // Tool message: {type:"tool"} structured payload.
                    toolUrl = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "tool" }
                        ?.let { optStr(it, "url") } ?: "",
                    toolTitle = m.optJSONObject("data")
                        ?.takeIf { optStr(it, "type") == "tool" }
                        ?.let { optStr(it, "title") } ?: ""
                )
            }
            if (beforeId == null) rememberConversationMessages(convId, list)
            Pair(list, isGroup)
        } catch (_: Exception) {
            Pair(emptyList<ChatMessage>(), false)
        }
    }

    suspend fun conversationMessagesInfo(convId: Int, beforeId: Int? = null): Pair<List<ChatMessage>, Boolean> =
        chatMessagesDetail(convId, beforeId)

    suspend fun conversationMessages(convId: Int, beforeId: Int? = null): List<ChatMessage> =
        chatMessagesDetail(convId, beforeId).first

    /** Updates the signed-in user's basic profile. */
    @Throws(AuthRequired::class)
    suspend fun updateProfile(fields: Map<String, String>): Pair<Boolean, String> {
        return try {
            val csrf = csrf()
            val headers = mapOf("X-CSRF-Token" to csrf)
            val response = postForm("/api/update_profile.php", fields, headers)
            // The default of 200 means a response without "code" counts as expired only when
            // status says so.
            if (optStr(response, "status") == "session_expired" || response.optInt("code", 200) == 401) {
                // The stored CSRF token is cleared before the expiry is signalled.
                csrfToken = null
                throw AuthRequired()
            }
            val success = optStr(response, "status") == "success"
            val message = optStr(response, "message")
            Pair(success, message.ifEmpty { "تم" })
        } catch (e: AuthRequired) {
            // Rethrown so the generic catch below cannot turn an expired session into an ordinary
            // (false, message) result.
            throw e
        } catch (e: Exception) {
            Pair(false, e.message ?: "فشل الحفظ")
        }
    }

}

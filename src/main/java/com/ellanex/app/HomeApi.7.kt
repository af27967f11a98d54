package com.ellanex.app

import org.json.JSONObject

object HomeApi {

    /** Session expired; notifies [SessionEvents] when created. */
    class AuthRequired : Exception("session_expired") {
        /**
         * Building this exception fires the expiry notice, even if it is never thrown, so create
         * it only when the session is really gone.
         */
        init {
            SessionEvents.notifyExpired()
        }
    }

    fun chatMessageFromWire(payload: JSONObject): ChatMessage? {
        val id = payload.optInt("message_id", 0)
        // A missing or non-positive message_id means the payload is not a message, so nothing is
        // built.
        if (id <= 0) return null
        val data = payload.optJSONObject("data")
        val ts = payload.optLong("timestamp", 0L)
        // A missing array gives an empty list; entries without a non-empty emoji are dropped.
        val reactions = payload.optJSONArray("reactions")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.optStr("emoji")?.takeIf { it.isNotEmpty() }
            }
        }.orEmpty()
        return ChatMessage(
            id = id,
            fromId = payload.optInt("fromId", 0),
            text = payload.optStr("text"),
            time = "",
            status = payload.optStr("status").ifEmpty { "sent" },
            fromName = payload.optStr("fromName"),
            fromAvatar = payload.optStr("fromAvatar"),
            replyToText = payload.optStr("reply_to_text"),
            replyToSender = payload.optStr("reply_to_sender"),
            deleted = false,
            action = false,
            reactions = reactions,
            timestamp = ts,
            voiceUrl = data?.takeIf { it.optStr("type") == "voice" }?.optStr("url").orEmpty(),
            replyToMessageId = payload.optInt("reply_to_message_id", 0),
            fileUrl = data?.takeIf { it.optStr("type") == "file" }?.optStr("url").orEmpty(),
            toolUrl = data?.takeIf { it.optStr("type") == "tool" }?.optStr("url").orEmpty(),
            toolTitle = data?.takeIf { it.optStr("type") == "tool" }?.optStr("title").orEmpty(),
        )
    }

    /** Body: { convId, text, action: "send", reply_to_message_id? } */
    suspend fun sendChatMessage(convId: Int, text: String, replyToMessageId: Int = 0): ChatSendResult {
        // Blank text is refused before any request; text is trimmed before sending.
        if (convId <= 0 || text.isBlank()) return ChatSendResult(false, message = "empty_message")
        return try {
            val body = JSONObject()
                .put("convId", convId)
                .put("text", text.trim())
                .put("action", "send")
                .put("reply_to_message_id", if (replyToMessageId > 0) replyToMessageId else null)
            val j = postChatJson(body)
            // The server may report success as status "ok" or as success true; either counts.
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            val http = j.optInt("_http", 0)
            val errMsg = j.optStr("message")
            // A session error is detected three ways: HTTP 401, or either of two server messages.
            // Only these set sendFailed; other failures leave it false.
            val isSessionErr = http == 401 || errMsg == "session_expired" || errMsg == "Authentication required."
            val payload = j.optJSONObject("payload")
            val sentMessage = payload?.let { p ->
                val id = p.optInt("message_id")
                val fromId = p.optInt("fromId")
                val text = p.optStr("text")
                val status = p.optStr("status").ifEmpty { "sent" }
                val fromName = p.optStr("fromName")
                val fromAvatar = p.optStr("fromAvatar")
                val ts = p.optLong("timestamp")
                val data = p.optJSONObject("data")
                val voiceUrl = data?.takeIf { it.optStr("type") == "voice" }?.optStr("url").orEmpty()
                val replyToMessageId = p.optInt("reply_to_message_id")
                val fileUrl = data?.takeIf { it.optStr("type") == "file" }?.optStr("url").orEmpty()
                val m = ChatMessage(
                    id = id, fromId = fromId, text = text, time = "", status = status,
                    fromName = fromName, fromAvatar = fromAvatar, replyToText = "", replyToSender = "",
                    deleted = false, action = false,
                    timestamp = ts, voiceUrl = voiceUrl, replyToMessageId = replyToMessageId,
                    fileUrl = fileUrl,
                )
                // An echo without a positive message_id gives sentMessage null, even when ok is
                // true.
                m.takeIf { it.id > 0 }
            }
            ChatSendResult(
                success = ok,
                sendFailed = isSessionErr,
                message = errMsg,
                sentMessage = sentMessage,
            )
        } catch (_: AuthRequired) {
            ChatSendResult(false, sendFailed = true, message = "session_expired")
        } catch (e: Exception) {
            ChatSendResult(false, message = e.message ?: "")
        }
    }

    /** Body: { convId, message_id, text, action: "edit" } */
    suspend fun editChatMessage(convId: Int, messageId: Int, text: String): Pair<Boolean, String> {
        if (convId <= 0 || messageId <= 0 || text.isBlank()) return false to "empty_message"
        return try {
            val body = JSONObject()
                .put("convId", convId)
                .put("message_id", messageId)
                .put("text", text.trim())
                .put("action", "edit")
            val j = postChatJson(body)
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            val msg = j.optStr("message").ifEmpty { if (ok) "تم التعديل" else "تعذر تعديل الرسالة" }
            ok to msg
        } catch (e: Exception) {
            false to (e.message ?: "فشل التعديل")
        }
    }

    /** Body: { convId, forward_message_id, action: "forward" } */
    suspend fun forwardChatMessage(targetConvId: Int, messageId: Int): Pair<Boolean, String> {
        if (targetConvId <= 0 || messageId <= 0) return false to "invalid_target"
        return try {
            val body = JSONObject()
                .put("convId", targetConvId)
                .put("forward_message_id", messageId)
                .put("action", "forward")
            val j = postChatJson(body)
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            val msg = j.optStr("message").ifEmpty { if (ok) "تمت إعادة التوجيه" else "تعذر إعادة التوجيه" }
            ok to msg
        } catch (e: Exception) {
            false to (e.message ?: "فشل إعادة التوجيه")
        }
    }

}

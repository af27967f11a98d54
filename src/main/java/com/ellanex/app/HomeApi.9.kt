package com.ellanex.app

import org.json.JSONObject

class HomeApi {
    /** يُلقي عند انتهاء الجلسة ويُبلغ SessionEvents بذلك. */
    class AuthRequired : Exception("session_expired") {
        /**
         * The notification fires when the exception is constructed, not when it is thrown, so
         * creating one reports expiry even if it is never thrown.
         */
        init { SessionEvents.notifyExpired() }
    }

    /** يُعيد id المحادثة الخاصة الموجودة مع المستخدم، أو 0 إن لم توجد أو عند أي خطأ. */
    suspend fun privateConvWith(otherUserId: Int): Int {
        if (otherUserId <= 0) return 0
        return try {
            // ابحث في قائمة المحادثات
            val existing = conversations().firstOrNull { it.type == "private" && it.otherId == otherUserId }
            if (existing != null) return existing.id
            0
        } catch (e: Exception) { 0 }
    }

    // ── ticket للـws + حالة جلسة حيّة + تقييم ──

    /** يجلب ticket الهوية للـws. ينجح فقط عند status:ok وticket غير فارغ. */
    suspend fun wsTicket(): JSONObject? {
        return try {
            val j = get("/app/Api/ws_identity_ticket.php")
            if (j.optStr("status") == "ok" && j.optStr("ticket").isNotEmpty()) j else null
        } catch (e: Exception) { null }
    }

    /** يجلب حالة جلسة حيّة: {can_join, status, session_status}. */
    suspend fun sessionState(sessionId: Int): SessionState {
        if (sessionId <= 0) return SessionState()
        // Every exception, AuthRequired included, yields an empty SessionState.
        return try {
            val j = get("/api/session_state.php?session_id=$sessionId")
            SessionState(
                canJoin = j.optBoolean("can_join", false),
                status = j.optStr("status"),
                sessionStatus = j.optStr("session_status"),
            )
        } catch (e: Exception) { SessionState() }
    }

    /** تقييم: overall (1-5) + تعليق نصي → submit_review_v2. */
    suspend fun submitReview(sessionId: Int, overall: Int, text: String): Pair<Boolean, String> {
        // An invalid id or rating returns before any request is sent.
        if (sessionId <= 0 || overall !in 1..5) return false to "قيّم من 1 إلى 5"
        // AuthRequired is rethrown ahead of the general catch so session expiry reaches the
        // caller. Any other failure becomes false plus its message.
        return try {
            val csrf = csrf()
            val body = JSONObject().put("session_id", sessionId).put("overall", overall).put("comment", text.trim())
            val j = postJson("/api/submit_review_v2.php", body, csrf)
            // Either response shape counts as success: status "ok" or success true.
            val ok = j.optStr("status") == "ok" || j.optBoolean("success", false)
            ok to j.optStr("message").ifEmpty { "تم إرسال التقييم" }
        } catch (e: AuthRequired) { throw e } catch (e: Exception) { false to (e.message ?: "فشل الإرسال") }
    }

    /** يطلب token غرفة LiveKit → {token, livekit_url, room_name, session_type, booking_id, conversation_id}. */
    suspend fun livekitToken(sessionId: Int): Pair<LivekitInfo, String> {
        if (sessionId <= 0) return LivekitInfo() to "جلسة غير صالحة"
        // The CSRF fetch is inside the try, so its failure is handled the same way as the post.
        return try {
            val csrf = csrf()
            val body = JSONObject().put("session_id", sessionId)
            val j = postJson("/api/get_livekit_token.php", body, csrf)
            if (j.optStr("status") != "ok")
                return LivekitInfo() to j.optStr("message").ifEmpty { "تعذر بدء المكالمة" }
            // A missing session_type becomes "video", and missing ids become 0 through optInt.
            LivekitInfo(
                token = j.optStr("token"),
                url = j.optStr("livekit_url"),
                room = j.optStr("room_name"),
                sessionType = j.optStr("session_type").ifEmpty { "video" },
                bookingId = j.optInt("booking_id"),
                conversationId = j.optInt("conversation_id"),
            ) to ""
        } catch (e: AuthRequired) { throw e } catch (e: Exception) { LivekitInfo() to (e.message ?: "تعذر بدء المكالمة") }
    }
}

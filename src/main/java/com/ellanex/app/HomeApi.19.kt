package com.ellanex.app

import java.net.URLEncoder

object HomeApi {

    @Volatile
    private var cachedUserId: Int = 0

    // ============================================================
    // SESSION COPILOT (tips, suggested tools, talk ratio)
    // ============================================================

    suspend fun fetchSessionCopilot(room: String): SessionCopilotState? {
        // Network and parse exceptions both collapse to null, so null cannot tell "no data" from
        // failure.
        return try {
            val r = room.trim()
            if (r.isEmpty()) return null
            val root = get("/api/session_copilot.php?action=get_state&room=" + URLEncoder.encode(r, "UTF-8"))
            if (!root.optBoolean("success")) return null
            val data = root.optJSONObject("data") ?: return null

            val sayThis = mutableListOf<String>()
            val sayArr = data.optJSONArray("say_this")
            if (sayArr != null) for (i in 0 until sayArr.length()) sayThis.add(sayArr.optStr(i))
            val askThis = mutableListOf<String>()
            val askArr = data.optJSONArray("ask_this")
            if (askArr != null) for (i in 0 until askArr.length()) askThis.add(askArr.optStr(i))
            val clinicalNudges = mutableListOf<String>()
            val nudgeArr = data.optJSONArray("clinical_nudges")
            if (nudgeArr != null) for (i in 0 until nudgeArr.length()) clinicalNudges.add(nudgeArr.optStr(i))
            val suggestedTools = mutableListOf<CopilotTool>()
            val toolsArr = data.optJSONArray("suggested_tools")
            if (toolsArr != null) {
                for (i in 0 until toolsArr.length()) {
                    // Array entries that are not JSON objects are skipped, so the tool list can be
                    // shorter than the array.
                    val o = toolsArr.optJSONObject(i) ?: continue
                    suggestedTools.add(CopilotTool(
                        o.optStr("slug"), o.optStr("title"),
                        o.optStr("reason"), o.optStr("category"),
                        o.optStr("url")
                    ))
                }
            }
            val mets = data.optJSONObject("metrics")
            // metrics is null when the object is absent, which is distinct from present-but-zero
            // counts.
            val metrics = if (mets != null) {
                val talkRatio = mutableMapOf<String, Double>()
                val ta = mets.optJSONObject("talk_ratio")
                // Every key is copied. A value that is not numeric becomes 0.0 instead of being
                // dropped.
                if (ta != null) { val it = ta.keys(); while (it.hasNext()) { val k = it.next(); talkRatio[k] = ta.optDouble(k, 0.0) } }
                val wpm = mutableMapOf<String, Int>()
                val wp = mets.optJSONObject("wpm")
                if (wp != null) { val it = wp.keys(); while (it.hasNext()) { val k = it.next(); wpm[k] = wp.optInt(k, 0) } }
                ConversationMetrics(mets.optInt("total_words", 0), talkRatio, wpm, mets.optInt("questions_count", 0))
            } else null
            SessionCopilotState(sayThis, askThis, clinicalNudges, suggestedTools, metrics)
        } catch (e: Exception) { null }
    }

    suspend fun shareToolToSession(room: String, slug: String, title: String, url: String): Boolean {
        // A blank room or slug is rejected before any request, while a blank title or url is still
        // sent.
        if (room.trim().isEmpty() || slug.trim().isEmpty()) return false
        return try {
            // Sent as a form body.
            postForm("/api/session_copilot.php", mapOf(
                "action" to "send_tool_to_chat",
                "room" to room.trim(),
                "tool_slug" to slug.trim(),
                "tool_title" to title.trim(),
                "tool_url" to url.trim()
            ))
            // Success means only that postForm returned without throwing; the response body is not
            // inspected.
            true
        } catch (e: Exception) { false }
    }

    // ============================================================
    // SESSION SUMMARY
    // ============================================================

    suspend fun fetchSessionSummary(room: String): SessionSummary? {
        return try {
            val r = room.trim()
            if (r.isEmpty()) return null
            val root = get("/api/session_copilot.php?action=get_summary&room=" + URLEncoder.encode(r, "UTF-8"))
            if (!root.optBoolean("success")) return null
            val data = root.optJSONObject("data") ?: return null
            val keyTopics = mutableListOf<String>()
            val topics = data.optJSONArray("key_topics")
            if (topics != null) for (i in 0 until topics.length()) keyTopics.add(topics.optStr(i))
            val actionItems = mutableListOf<String>()
            val actions = data.optJSONArray("action_items")
            if (actions != null) for (i in 0 until actions.length()) actionItems.add(actions.optStr(i))
            SessionSummary(
                data.optStr("clinical_summary"),
                keyTopics,
                actionItems,
                data.optStr("risk_assessment")
            )
        } catch (e: Exception) { null }
    }

    // ============================================================
    // SESSION DETAILS (get_session_details.php)
    // ============================================================

    suspend fun fetchSessionDetails(bookingId: Int): SessionDetailsData? {
        // Non-positive ids return null without making a request.
        if (bookingId <= 0) return null
        return try {
            val root = get("/api/get_session_details.php?booking_id=$bookingId")
            // This endpoint reports success through a "status" string, unlike session_copilot.php,
            // which uses a boolean "success" field.
            if (root.optStr("status") != "success") return null
            val data = root.optJSONObject("data") ?: return null

            val actionItems = mutableListOf<String>()
            val topLevelActions = data.optJSONArray("action_items")
            if (topLevelActions != null) {
                for (i in 0 until topLevelActions.length()) {
                    actionItems.add(topLevelActions.optStr(i))
                }
            }

            // Key topics come only from copilot_insights, never from the top level.
            val keyTopics = mutableListOf<String>()
            val insights = data.optJSONObject("copilot_insights")
            val topics = insights?.optJSONArray("key_topics")
            if (topics != null) for (i in 0 until topics.length()) keyTopics.add(topics.optStr(i))

            // Prefer top-level action_items; fall back to the insights' list.
            if (actionItems.isEmpty()) {
                val insightActions = insights?.optJSONArray("action_items")
                if (insightActions != null) for (i in 0 until insightActions.length()) actionItems.add(insightActions.optStr(i))
            }

            val recording = data.optJSONObject("recording")
            val recordingUrl = recording?.optStr("url").orEmpty()

            // booking_id falls back to the requested id, and booking_hour falls back to -1 when
            // absent. Missing insights or recording give empty strings.
            SessionDetailsData(
                data.optInt("booking_id", bookingId),
                data.optStr("booking_date"),
                data.optInt("booking_hour", -1),
                data.optStr("specialist_name"),
                data.optStr("client_name"),
                data.optStr("session_status"),
                data.optStr("booking_status"),
                data.optStr("started_at"),
                data.optStr("ended_at"),
                data.optStr("actual_duration"),
                recordingUrl,
                actionItems,
                keyTopics,
                insights?.optStr("clinical_summary").orEmpty(),
                insights?.optStr("risk_assessment").orEmpty()
            )
        } catch (e: Exception) { null }
    }

    // ============================================================
    // ENHANCED PROFILE (/app/Api/get_user_data_enhanced.php)
    // Returns full profile + follow-state + plan + cover/gender/age/contact info.
    // ============================================================

    suspend fun fetchEnhancedProfile(userId: Int? = null, userHandle: String? = null): UserEnhancedProfile {
        // Any failure yields a default-constructed profile rather than null, so callers always get
        // an object.
        return try {
            val path = when {
                userId != null && userId > 0 -> "/app/Api/get_user_data_enhanced.php?id=$userId"
                // The handle is used only when userId is null or not positive.
                !userHandle.isNullOrBlank() -> "/app/Api/get_user_data_enhanced.php?user=" + URLEncoder.encode(userHandle, "UTF-8")
                else -> "/app/Api/get_user_data_enhanced.php"
            }
            val root = get(path)
            // The profile may arrive wrapped under "user" or as the root object itself; both
            // shapes are read the same way.
            val data = root.optJSONObject("user") ?: root
            val myId = cachedUserId
            val id = data.optInt("id", 0)
            // The last argument marks the profile as the caller's own. It is true when a positive
            // cached id equals the returned id, or when neither userId nor userHandle was passed
            // at all. A blank handle or a non-positive id does not count as "neither".
            UserEnhancedProfile(
                id,
                data.optStr("name"),
                data.optStr("name_ar"),
                data.optStr("handle"),
                data.optStr("role").ifEmpty { "user" },
                data.optStr("bio"),
                data.optStr("profile_pic"),
                data.optStr("cover_photo"),
                data.optStr("gender"),
                data.optStr("age"),
                data.optStr("email"),
                data.optStr("whatsapp"),
                data.optStr("address"),
                data.optStr("plan").ifEmpty { "free" },
                data.optInt("followers_count", 0),
                data.optBoolean("is_following", false),
                (myId > 0 && id == myId) || (userId == null && userHandle == null)
            )
        } catch (e: Exception) { UserEnhancedProfile() }
    }
}

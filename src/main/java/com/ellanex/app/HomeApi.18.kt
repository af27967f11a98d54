package com.ellanex.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HomeApi {

    @Volatile private var csrfToken: String? = null

    /** Thrown when the server reports an expired session; announces the expiry when created. */
    class AuthRequired : Exception("session_expired") {
        /**
         * Every construction announces the expiry, even one that is never thrown. Create it only
         * when the session has actually ended.
         */
        init {
            SessionEvents.notifyExpired()
        }
    }

    suspend fun saveBooking(specialistId: String, date: String, hour: Int): Pair<Boolean, String> =
        try {
            val token = csrf()
            val params = mapOf("specialist_id" to specialistId.trim(), "date" to date, "hour" to hour.toString())
            val j = postForm("/app/Api/save_booking.php", params, mapOf("X-CSRF-Token" to token))
            val st = optStr(j, "status")
            // Any one of three signals counts as expiry. A missing code defaults to 200, so its
            // absence never means 401.
            if (st == "session_expired" || st == "not_logged_in" || j.optInt("code", 200) == 401) {
                // The cached token is dropped before throwing, so it is not kept after the session
                // it belonged to.
                csrfToken = null; throw AuthRequired()
            }
            val ok = st == "ok" || j.optBoolean("ok", false)
            if (ok) Pair(true, "تم الحجز بنجاح")
            else Pair(false, optStr(j, "error").ifEmpty { optStr(j, "message").ifEmpty { "تعذر إتمام الحجز" } })
        } catch (e: AuthRequired) { throw e }
        catch (e: Exception) { Pair(false, e.message ?: "تعذر إتمام الحجز") }

    suspend fun publishSpecialistPost(specialistId: String, category: String, content: String, rating: Int): Pair<Boolean, String> {
        // Input is checked before any token or network request.
        if (content.isBlank()) return Pair(false, "اكتب ما يدور في ذهنك أولاً")
        if (category == "evaluation" && rating <= 0) return Pair(false, "اختر تقييمك أولاً")
        return try {
            val token = csrf()
            val params = linkedMapOf(
                "category" to category,
                "content" to content,
                "mentioned_specialist_id" to specialistId.trim(),
                "is_anonymous" to "0",
            )
            // Rating is sent only for evaluations. Other categories omit the field entirely.
            if (category == "evaluation") params["rating"] = rating.toString()
            val j = postForm("/app/Api/save_post.php", params, mapOf("X-CSRF-Token" to token))
            val st = optStr(j, "status")
            if (st == "session_expired" || j.optInt("code", 200) == 401) {
                csrfToken = null; throw AuthRequired()
            }
            val ok = st == "ok" || j.optBoolean("ok", false) || j.optBoolean("success", false)
            if (ok) Pair(true, "تم إرسال منشورك بنجاح")
            else Pair(false, optStr(j, "message").ifEmpty { "تعذر إرسال المنشور" })
        } catch (e: AuthRequired) { throw e }
        catch (e: Exception) { Pair(false, e.message ?: "تعذر إرسال المنشور") }
    }

    /** Fetch content created by a specific specialist. */
    suspend fun specialistContent(specialistId: String, limit: Int = 40): List<ContentPost> {
        if (specialistId.trim().isEmpty()) return emptyList()
        return try {
            // The limit applies before filtering by creator, so fewer than limit posts may come
            // back.
            val json = get("/app/Api/get_content.php?type=all&limit=$limit")
            // This return leaves the whole function, not just the try.
            if (optStr(json, "status") != "success") return emptyList()
            val arr = json.optJSONArray("content") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                if (optStr(o, "created_by") != specialistId.trim()) return@mapNotNull null
                ContentPost(
                    o.optInt("id"),
                    optStr(o, "title").removePrefix("**").removeSuffix("**").trim(),
                    optStr(o, "description"),
                    optStr(o, "thumbnail"),
                    optStr(o, "type"),
                    optStr(o, "created_at"),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Report a marketing-link visit for a specialist. Fire and forget. */
    suspend fun marketingVisit(specialistId: String) {
        try {
            val params = mapOf("specialist_id" to specialistId.trim())
            postForm("/app/Api/marketing_visit.php", params)
        } catch (_: Exception) { /* failures are ignored */ }
    }

    /**
     * The professional-identity card image URL for a specialist. `exists` is only checked
     * against the server for numeric ids; any other id yields a card marked as missing.
     */
    suspend fun professionalIdentity(userId: String): IdentityCard {
        val id = userId.trim()
        val url = "https://app-host.example/uploads/professional_identity/${id}_square.png"
        // Non-numeric or blank ids make no request and yield a missing card.
        if (id.isEmpty() || !id.all { it.isDigit() }) return IdentityCard(false, url)
        return withContext(Dispatchers.IO) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // HEAD checks existence from the status alone without downloading the image.
                conn.requestMethod = "HEAD"
                try {
                    IdentityCard(conn.responseCode == HttpURLConnection.HTTP_OK, url)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Network failures are reported the same as a missing card.
                IdentityCard(false, url)
            }
        }
    }
}

package com.ellanex.app

import java.net.CookieHandler
import java.net.CookieManager
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HomeApi {

    /** Thrown when the session is missing or expired (401). Creating it
     *  notifies [SessionEvents] that the session has expired. */
    class AuthRequired : Exception("session_expired") {
        init { SessionEvents.notifyExpired() }
    }

    /** CSRF token cache: fetched once, then reused until cleared. */
    @Volatile private var csrfToken: String? = null


    /** Returns the saved draft version; throws [AuthRequired] when the session
     *  is gone and a plain exception with the server's message otherwise. */
    suspend fun traineeDraftSave(
        expectedVersion: Int, step: Int, data: Map<String, Any>
    ): Int {
        val token = csrf()
        val body = JSONObject()
            .put("expected_version", expectedVersion)
            .put("step", step)
            .put("data", JSONObject(data))
        val res = postJson("/api/trainee_admission_draft.php", body, token)
        // Either an HTTP 401 or an AUTH_REQUIRED error code counts as a lost session.
        if (res.optInt("_http") == 401 || res.optJSONObject("error")?.optString("code") == "AUTH_REQUIRED") {
            throw AuthRequired()
        }
        // The version is read from "data" when that object exists and from the top level
        // otherwise; -1 marks it as absent.
        val v = res.optJSONObject("data")?.optInt("version", -1) ?: res.optInt("version", -1)
        // A missing or negative version is a failure, even if no error object came back.
        if (v < 0) throw Exception(res.optJSONObject("error")?.optString("message") ?: "فشل حفظ المسودة")
        return v
    }

    /** Saves one application step. Returns success plus the server's
     *  errors map keyed by field name (empty on success). */
    suspend fun traineeApplicationSave(payload: Map<String, Any>): Pair<Boolean, Map<String, String>> {
        val token = csrf()
        val res = postJson("/api/ajax_save_trainee_application.php", JSONObject(payload), token)
        if (res.optInt("_http") == 401) throw AuthRequired()
        // Only status "error" is a failure; any other status, or none, counts as success.
        return if (res.optString("status") == "error") {
            val errs = LinkedHashMap<String, String>()
            val eo = res.optJSONObject("errors")
            if (eo != null) for (k in eo.keys()) errs[k] = eo.optString(k)
            false to errs
        } else {
            true to emptyMap()
        }
    }

    /** Final submit. Returns the server's success flag. */
    suspend fun traineeAdmissionSubmit(idempotencyKey: String, expectedDraftVersion: Int): Boolean {
        val token = csrf()
        val body = JSONObject()
            .put("idempotency_key", idempotencyKey)
            .put("expected_draft_version", expectedDraftVersion)
        val res = postJson("/api/trainee_admission_submit.php", body, token)
        if (res.optInt("_http") == 401) throw AuthRequired()
        return res.optBoolean("success")
    }

    suspend fun csrf(): String {
        // A cached token is returned without a request; within this object only followToggle
        // clears it.
        csrfToken?.let { return it }
        val root = get("/api/mobile_csrf.php")
        // The code defaults to 200, so a reply without a code is not taken as 401.
        if (optStr(root, "status") == "session_expired" || root.optInt("code", 200) == 401) throw AuthRequired()
        val t = optStr(root, "csrf_token")
        // An empty token is not cached and is treated as an expired session.
        if (t.isEmpty()) throw AuthRequired()
        csrfToken = t
        return t
    }


    // ── Follow ────────────────────────────────────────────────────────

    /** Toggles follow/unfollow on the target user. The CSRF token goes in a
     *  header and the target as a form field.
     *
     *  Throws [AuthRequired] when the session is gone (dropping the cached
     *  token), a plain exception carrying the server's message otherwise. */
    suspend fun followToggle(targetId: String): FollowResult {
        val res = postForm(
            "/api/follow_toggle.php",
            mapOf("target" to targetId),
            headers = mapOf("X-CSRF-Token" to csrf()),
        )
        if (optStr(res, "status") == "session_expired" || res.optInt("code", 200) == 401) {
            // The token is dropped so the next csrf() call fetches a new one.
            csrfToken = null
            throw AuthRequired()
        }
        if (optStr(res, "status") != "ok") {
            throw Exception(optStr(res, "message").ifEmpty { "تعذر تنفيذ المتابعة" })
        }
        return FollowResult(res.optBoolean("following", false), res.optInt("followers_count", 0))
    }

    private suspend fun postForm(
        path: String,
        params: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        postFormBody(path, params, headers)
    }

    // ── Users ─────────────────────────────────────────────────────────

    /** Clears the chat preferences and all stored cookies. */
    fun clearCookies() {
        ChatPrefs.clearAll()
        // Cookies are removed only when the default handler is a CookieManager, and any error is
        // ignored.
        try { (CookieHandler.getDefault() as? CookieManager)?.cookieStore?.removeAll() } catch (_: Exception) { }
    }

    /** Loads the enhanced profile by numeric id or handle. Returns null when
     *  the key is blank, the request fails or the server reports no user. */
    suspend fun userEnhanced(handleOrId: String): EnhancedUser? {
        val key = handleOrId.trim().ifEmpty { return null }
        return try {
            // An all-digit key is sent as an id and anything else as a handle, so "42" becomes
            // id=42 and "abc" becomes user=abc.
            val param = (if (key.all { it.isDigit() }) "id=" else "user=") + URLEncoder.encode(key, "UTF-8")
            val root = get("/app/Api/get_user_data_enhanced.php?$param")
            if (optStr(root, "status") != "success") return null
            val u = root.optJSONObject("user") ?: return null
            EnhancedUser(
                id = optStr(u, "id"),
                name = optStr(u, "name"),
                nameAr = optStr(u, "name_ar"),
                handle = optStr(u, "handle"),
                bio = optStr(u, "bio"),
                profilePic = optStr(u, "profile_pic"),
                coverPhoto = optStr(u, "cover_photo"),
                role = optStr(u, "role"),
                specialization = optStr(u, "specialization"),
                createdAt = optStr(u, "created_at"),
                followersCount = u.optInt("followers_count", 0),
                isFollowing = u.optBoolean("is_following", false),
            )
        } catch (e: Exception) {
            // Request and parse failures also return null, so callers cannot tell them apart from
            // an unknown user.
            null
        }
    }

}

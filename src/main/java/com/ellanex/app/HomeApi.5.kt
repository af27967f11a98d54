package com.ellanex.app

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * HomeApi — API layer for the mobile home screen.
 */
object HomeApi {

    @Volatile
    var cachedUserId: Int = 0
        private set

    @Volatile
    private var toolsCache: List<CatalogTool>? = null

    private val chatDrafts = ConcurrentHashMap<Int, String>()

    // ── Public entry ────────────────────────────────────────────────────
    /** Restores the session at startup. Without a persisted remember cookie
     *  this is a plain me(). With one, a guest answer is retried once after
     *  2 s and the outcome is logged. */
    suspend fun sessionWarmup(): Me {
        val hasRemember = persistedCookieNames().any {
            it == "ellanex_remember"
        }
        if (!hasRemember) {
            AppLogger.log("info", "session_warmup", "no_remember_cookie")
            return me()
        }
        val first = me()
        // A non-guest first answer skips the delay entirely.
        if (!first.guest) {
            AppLogger.log("info", "session_warmup", "restored")
            return first
        }
        // Only one retry. A second guest answer is returned as is, after the warning is logged.
        delay(2000L)
        val second = me()
        AppLogger.log(
            if (second.guest) "warn" else "info",
            "session_warmup",
            if (second.guest) "restore_failed" else "restored_on_retry",
        )
        return second
    }

    /** The signed-in user's id (0 = guest or on error), read fresh from
     *  get_current_user_data without touching the cached id. */
    suspend fun myUserId(): Int = try {
        // Unlike me(), this leaves cachedUserId, role and handle untouched.
        val root = get("/api/get_current_user_data.php")
        root.optInt("user_id", 0)
    } catch (_: Exception) { 0 }

    /** The tool catalogue loaded so far, or an empty list if none has been loaded. */
    fun cachedToolsCatalog(): List<CatalogTool> = toolsCache ?: emptyList()

    /** Returns the tool catalogue (cached after the first successful load).
     *  Empty on error — UI shows an empty state. */
    suspend fun toolsCatalog(): List<CatalogTool> {
        // The cache is filled only after a full parse. A missing tools array or an exception
        // returns empty without caching, so the next call fetches again.
        toolsCache?.let { return it }
        return try {
            // /api/mobile_tools.php answers {data:{tools:[{slug,title,avatar,category,...}]}}.
            val root = get("/api/mobile_tools.php")
            val arr = root.optJSONObject("data")?.optJSONArray("tools") ?: return emptyList()
            val list = mutableListOf<CatalogTool>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped; missing fields become empty strings.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    CatalogTool(
                        o.optStr("slug"),
                        o.optStr("title"),
                        o.optStr("avatar"),
                        o.optStr("category"),
                    )
                )
            }
            toolsCache = list
            list
        } catch (_: Exception) { emptyList() }
    }

    /** Posts a tool card message (type, slug, title and url) into the
     *  conversation. True when the server answers status "ok". */
    suspend fun sendChatToolMessage(convId: Int, tool: CatalogTool): Boolean {
        // Non-positive ids fail without any request.
        if (convId <= 0) return false
        return try {
            val text = "أداة: " + tool.title
            val body = JSONObject()
                .put("convId", convId).put("text", text).put("action", "send")
                .put("data", JSONObject().put("type", "tool").put("slug", tool.slug)
                    .put("title", tool.title).put("url", "/" + tool.slug + "/"))
            val res = postChatJson(body)
            res.optStr("status") == "ok"
        } catch (_: Exception) { false }
    }

    fun chatDraft(convId: Int): String = chatDrafts[convId].orEmpty()

    fun saveChatDraft(convId: Int, text: String) {
        if (convId <= 0) return
        // Empty text removes the entry, so chatDraft() returns "" for it as for an unknown id.
        // Non-positive ids are never stored.
        if (text.isEmpty()) chatDrafts.remove(convId) else chatDrafts[convId] = text
    }

    // ── Role-aware visibility ──────────────────────────────────────────────
    @Volatile
    var cachedUserRole: String = ""
        private set

    @Volatile
    var cachedUserHandle: String = ""
        private set

    /** Whether the signed-in user is specialist or trainee. Reads the role
     *  /api/get_current_user_data.php returned and cached via me(). */
    fun isSpecialistOrTrainee(): Boolean {
        // Lowercased first, so "Specialist" and "TRAINEE" also match.
        val r = cachedUserRole.lowercase()
        return r == "specialist" || r == "trainee"
    }

    // ── Me / profile ────────────────────────────────────────────────────
    /** Loads the current user from /api/get_current_user_data.php and caches
     *  its id, role and handle. Each field is read from the top level first,
     *  then from `data`. Falls back to a guest profile on any error. */
    suspend fun me(): Me {
        return try {
            val root = get("/api/get_current_user_data.php")
            // The id is cached before the guest check, so a guest answer stores whatever user_id
            // carries (0 when absent). If the request throws, the id, role and handle keep their
            // previous values even though a guest Me is returned.
            cachedUserId = root.optInt("user_id", 0)
            // A missing is_guest counts as guest, so the logged-in mark needs an explicit false.
            val guest = root.optBoolean("is_guest", true)
            if (!guest) SessionEvents.markLoggedIn()
            val d = root.optJSONObject("data")
            val role   = firstNonEmptyOptString(root, d, "user_role", "role")
            val handle = firstNonEmptyOptString(root, d, "user_handle", "handle")
            cachedUserRole = role
            cachedUserHandle = handle
            val name   = firstNonEmptyOptString(root, d, "user_name", "name").ifEmpty { "زائر" }
            val avatar = firstNonEmptyOptString(root, d, "user_avatar", "profile_pic")
            val plan = firstNonEmptyOptString(root, d, "plan")
            Me(name, avatar, handle, role, plan, guest)
        } catch (e: Exception) { Me("زائر", "", "", "", "", true) }
    }

    /** Return the first NON-EMPTY string across root-then-data for each key in
     *  `keys` (in order). Each key is read from both the top-level root object
     *  and the nested `data` object; a present-but-empty read does NOT shadow a
     *  real value found on the other shape. */
    private fun firstNonEmptyOptString(root: JSONObject, d: JSONObject?, vararg keys: String): String {
        // Keys are the outer loop. For ("user_role", "role"), a non-empty data.user_role wins over
        // root.role, even when root.user_role is empty.
        for (k in keys) {
            val v = root.optStr(k)
            if (v.isNotEmpty()) return v
            if (d != null) {
                val v2 = d.optStr(k)
                if (v2.isNotEmpty()) return v2
            }
        }
        return ""
    }

    // ── Notification tabs ───────────────────────────────
    /** The tabs the notification list can be filtered by, with id and label. */
    enum class NotifTab(val id: String, val label: String) {
        ALL("all", "الكل"),
        IMPORTANT("important", "مهم"),
        INTERACTION("interaction", "تفاعل"),
        ANNOUNCEMENTS("announcements", "إعلانات"),
    }

    fun filterNotifications(list: List<Notif>, tab: NotifTab): List<Notif> = when (tab) {
        // ALL returns the given list itself, not a copy.
        NotifTab.ALL            -> list
        NotifTab.IMPORTANT       -> list.filter { it.isImportant }
        NotifTab.INTERACTION    -> list.filter { it.isInteraction }
        NotifTab.ANNOUNCEMENTS  -> list.filter { it.isAnnouncement }
    }

}

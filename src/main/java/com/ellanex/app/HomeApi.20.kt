package com.ellanex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object HomeApi {

    /**
     * 投稿一覧を取得。userFilter が null か空白なら全投稿、それ以外なら特定ユーザー。
     * get_user_posts.php の posts 配列を UserPostItem にマップする。
     */
    suspend fun fetchUserPosts(userFilter: String?): List<UserPostItem> {
        // Every failure, including a network error or AuthRequired, turns into an empty list.
        // Callers cannot tell "no posts" from "request failed".
        return try {
            // A blank filter such as "  " counts as no filter. Otherwise the value is
            // form-encoded, so "a b" is sent as "a+b".
            val path = if (userFilter.isNullOrBlank()) {
                "/app/Api/get_user_posts.php"
            } else {
                "/app/Api/get_user_posts.php?user=" + URLEncoder.encode(userFilter, "UTF-8")
            }
            val json = get(path)
            // A response without a "posts" array also yields an empty list. Entries that are not
            // objects are dropped by mapNotNull rather than failing the whole list.
            val arr: JSONArray = json.optJSONArray("posts") ?: return emptyList()
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                UserPostItem(
                    id = o.optInt("id"),
                    content = o.optStr("content"),
                    category = o.optStr("category"),
                    image = o.optStr("image"),
                    // audio_url が空なら audio を使う
                    audioUrl = o.optStr("audio_url").ifEmpty { o.optStr("audio") },
                    // likes_count / comments_count が無ければ代替キーも見る
                    likes = o.optInt("likes_count", o.optInt("likes", 0)),
                    comments = o.optInt("comments_count", o.optInt("comments", 0)),
                    createdAt = o.optStr("created_at"),
                    userName = o.optStr("user_name"),
                    userAvatar = o.optStr("user_avatar")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 自分の personal note 一覧。 */
    suspend fun fetchPersonalNotes(): List<PersonalNoteItem> {
        return try {
            val json = get("/app/Api/personal_notes.php?action=list")
            val arr = json.optJSONArray("notes") ?: return emptyList()
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                PersonalNoteItem(
                    id = o.optInt("id"),
                    title = o.optStr("title"),
                    description = o.optStr("description"),
                    type = o.optStr("type").ifEmpty { "plan" },
                    priority = o.optStr("priority").ifEmpty { "medium" },
                    status = o.optStr("status").ifEmpty { "pending" },
                    progress = o.optInt("progress", 0),
                    tags = o.optStr("tags"),
                    createdAt = o.optStr("created_at")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun createPersonalNote(
        title: String,
        description: String,
        type: String = "plan",
        priority: String = "medium",
        tags: String = ""
    ): Boolean {
        return try {
            val data = JSONObject().apply {
                put("action", "create")
                put("title", title)
                put("description", description)
                put("type", type)
                put("priority", priority)
                put("tags", tags)
            }
            val res = postJson("/app/Api/personal_notes.php", data)
            // Only an exact "success" status counts; any other status or an exception returns
            // false.
            res.optStr("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Every field is always sent, so an omitted argument goes out as its default rather than the
     * note's current value. That is why updatePersonalNoteStatus passes all of the note's own
     * fields.
     */
    suspend fun updatePersonalNote(
        noteId: Int,
        title: String,
        description: String = "",
        type: String = "plan",
        priority: String = "medium",
        status: String = "pending",
        tags: String = ""
    ): Boolean {
        return try {
            val data = JSONObject().apply {
                put("action", "update")
                put("note_id", noteId)
                put("title", title)
                put("description", description)
                put("type", type)
                put("priority", priority)
                put("status", status)
                put("tags", tags)
            }
            val res = postJson("/app/Api/personal_notes.php", data)
            res.optStr("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    /** 完了/未完了トグルなど、ステータスだけ更新したい場合のヘルパー。 */
    suspend fun updatePersonalNoteStatus(note: PersonalNoteItem, newStatus: String): Boolean =
        updatePersonalNote(
            noteId = note.id,
            title = note.title,
            description = note.description,
            type = note.type,
            priority = note.priority,
            status = newStatus,
            tags = note.tags
        )

    suspend fun deletePersonalNote(noteId: Int): Boolean {
        return try {
            val data = JSONObject().apply {
                put("action", "delete")
                put("note_id", noteId)
            }
            val res = postJson("/app/Api/personal_notes.php", data)
            res.optStr("status") == "success"
        } catch (e: Exception) {
            false
        }
    }

    suspend fun checkOtaUpdate(clientPatch: Int): UpdateCheckResult {
        return withContext(Dispatchers.IO) {
            try {
                val json = get("/app/Api/check_update.php?current_version=$clientPatch")
                // has_update defaults to false when the key is missing.
                val hasUpdate = json.optBoolean("has_update", false)
                val patchUrl = json.optStr("patch_url")
                val version = json.optStr("version")
                // 更新ありとみなすのは has_update が true で patch_url が空でない時だけ
                val resolved = hasUpdate && patchUrl.isNotEmpty()
                UpdateCheckResult(
                    hasUpdate = resolved,
                    patchUrl = patchUrl,
                    version = version,
                    changelog = json.optStr("changelog")
                )
            } catch (e: Exception) {
                // Any error is reported as "no update" with the other fields left at their
                // defaults.
                UpdateCheckResult(hasUpdate = false)
            }
        }
    }

    /** パッチ本体を IO スレッドで取得する。 */
    suspend fun fetchOtaPatch(patchUrl: String): JSONObject {
        return withContext(Dispatchers.IO) {
            get(patchUrl)
        }
    }

    /** セッション切れ。生成時に SessionEvents へ通知する。 */
    class AuthRequired : Exception("session_expired") {
        /**
         * Notification happens on construction, so merely creating this exception reports the
         * session as expired, even if it is never thrown. Because the event has already fired,
         * callers that catch it (as the fetch functions below do) still trigger the session
         * handling.
         */
        init {
            SessionEvents.notifyExpired()
        }
    }

    data class Banner(
        val code: String,
        val title: String,
        val subtitle: String
    )
}

package com.ellanex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HomeApi {

    // ── الإعدادات الافتراضية للأشرطة عند تعذّر /api/mobile_bars.php ──
    fun defaultBars(): BarsConfig = BarsConfig(
        version = 1,
        topbar = TopBarCfg(true, true, true, true),
        tabs = listOf(
            BarTab("home", "الرئيسية", "home", true, 1),
            BarTab("specialists", "الأخصائيين", "users", true, 2),
            BarTab("content", "محتوى", "content", true, 3),
            BarTab("sawtak", "صوتك", "sawtak", false, 4),
            BarTab("tools", "الأدوات", "tools", false, 5)
        ),
        postsPerTool = 2
    )

    suspend fun bars(): BarsConfig {
        return try {
            val root = get("/api/mobile_bars.php")
            // A missing "data" object, or any exception below, returns the full defaults rather
            // than a partial config.
            val d = root.optJSONObject("data") ?: return defaultBars()
            val tb = d.optJSONObject("topbar")
            // Each flag stays true when the topbar object or its key is absent.
            val topbar = TopBarCfg(
                search = tb?.optBoolean("search", true) ?: true,
                bell = tb?.optBoolean("bell", true) ?: true,
                avatar = tb?.optBoolean("avatar", true) ?: true,
                banner = tb?.optBoolean("banner", true) ?: true
            )
            val arr = d.optJSONArray("tabs")
            val tabs = if (arr == null) defaultBars().tabs else {
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // A tab without "order" gets 99 and sorts after ordered tabs. sortedBy is
                    // stable, so tied tabs keep their server order.
                    BarTab(optStr(o,"id"), optStr(o,"title"), optStr(o,"icon"),
                           o.optBoolean("visible", true), o.optInt("order", 99))
                }.sortedBy { it.order }
            }
            val feed = d.optJSONObject("feed")
            val per = feed?.optInt("posts_per_tool", 2) ?: 2
            // An empty tab list falls back to the default tabs. posts_per_tool is clamped to
            // 1..10, so 0 becomes 1 and 50 becomes 10.
            BarsConfig(d.optInt("version", 1), topbar, tabs.ifEmpty { defaultBars().tabs }, per.coerceIn(1,10))
        } catch (e: Exception) { defaultBars() }
    }

    // ── أسماء ملفات تعريف الارتباط المحفوظة ──
    fun persistedCookieNames(): List<String> {
        return try {
            val cm = java.net.CookieHandler.getDefault() as? java.net.CookieManager
            // Returns empty when the default handler is not a CookieManager.
            cm?.cookieStore?.cookies?.map { it.name } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // ── نشر منشور جديد (JSON رسالة 'status') ──
    // save_post.php + CSRF + ملف 'image' أو 'audio' + تقييم.
    suspend fun savePost(
        category: String,          // problem|evaluation|achievement|general
        content: String,
        isAnonymous: Boolean,
        anonymousName: String,
        rating: Int,               // 0=بدون
        mentionedSpecialistHandle: String, // اختياري: اسم مستخدم
        imageBytes: ByteArray?,
        imageName: String,
        imageMime: String,
        audioBytes: ByteArray? = null, // تسجيل صوتي (m4a)
        audioName: String = "voice_post.m4a"
    ): PostItem? {
        val token = csrf()
        val fields = mutableMapOf(
            "category" to category,
            "content" to content,
            "is_anonymous" to (if (isAnonymous) "1" else "0"),
            "csrf_token" to token
        )
        if (anonymousName.isNotEmpty()) fields["anonymous_name"] = anonymousName
        if (rating > 0) fields["rating"] = rating.toString()
        if (mentionedSpecialistHandle.isNotEmpty()) {
            val sid = specialistIdByHandle(mentionedSpecialistHandle)
            // A failed or unknown lookup yields 0, so the mention is dropped without any error.
            if (sid > 0) fields["mentioned_specialist_id"] = sid.toString()
        }
        // Only one file is sent. The image wins when both image and audio bytes are given, and the
        // audio name is then ignored.
        val file: Triple<String, ByteArray, Pair<String,String>>? = when {
            imageBytes != null -> Triple("image", imageBytes, Pair(imageName, imageMime))
            audioBytes != null -> Triple("audio", audioBytes, Pair(audioName, "audio/mp4"))
            else -> null
        }
        val root = postMultipart("/api/save_post.php", fields, file)
        // A non-success status throws the server message, or the fallback text when the message is
        // empty. On success, a missing "post" returns null.
        if (optStr(root, "status") != "success") {
            throw Exception(optStr(root,"message").ifEmpty { "فشل نشر المنشور" })
        }
        // أعد بناء PostItem تفاؤليًا من الاستجابة
        val p = root.optJSONObject("post") ?: return null
        return PostItem(
            id = p.optInt("id"),
            user = optStr(p,"user_name"),
            avatar = optStr(p,"user_pic"),
            category = mapCategoryKeyToAr(category),
            content = optStr(p,"content"),
            likes = p.optInt("likes"),
            comments = p.optInt("comments"),
            imagePath = optStr(p,"image_path"),
            audioPath = optStr(p,"audio_path"),
            isAnonymous = p.optInt("is_anonymous") == 1,
            timeAgo = "الآن"
        )
    }

    private fun mapCategoryKeyToAr(key: String): String = when (key) {
        "problem" -> "مشكلة"
        "evaluation" -> "تقييم"
        "achievement" -> "إنجاز"
        else -> "عام"
    }

    private suspend fun specialistIdByHandle(handle: String): Int {
        return try {
            val r = get("/api/get_specialist_details.php?handle=" +
                java.net.URLEncoder.encode(handle, "UTF-8"))
            // The id may come inside "data" or at the root of the response. With neither present,
            // optInt gives 0.
            val d = r.optJSONObject("data") ?: return r.optInt("id")
            d.optInt("id")
        } catch (_: Exception) { 0 }
    }

    private suspend fun postMultipart(
        path: String,
        fields: Map<String, String>,
        file: Triple<String, ByteArray, Pair<String,String>>?,
        headers: Map<String, String> = emptyMap()
    ): JSONObject = withContext(Dispatchers.IO) {
        postMultipartRequest(path, headers, fields, file)
    }

    // ── البحث (/search_api.php) ──
    suspend fun search(q: String): List<SearchHit> {
        // Queries under two characters after trimming skip the network. For example, " a " returns
        // an empty list.
        if (q.trim().length < 2) return emptyList()
        return try {
            val root = get("/search_api.php?q=" + java.net.URLEncoder.encode(q.trim(), "UTF-8"))
            val arr = root.optJSONArray("hits") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                SearchHit(optStr(o,"id"), optStr(o,"type"), optStr(o,"title"),
                          optStr(o,"description"), optStr(o,"url"), optStr(o,"username"))
            }
        } catch (e: Exception) { emptyList() }
    }

}

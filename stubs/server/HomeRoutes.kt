// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The home page, bars, tools, feed, posts, likes, comments, search and the specialists list.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

val homeRoutes: Map<String, Route> = mapOf(
    "/api/mobile_home.php" to { c -> mobileHome(c) },
    "/api/mobile_bars.php" to { c -> json(obj("data" to store.tx { store.table("mobile_bars").first() })) },
    "/api/mobile_tools.php" to { c -> json(obj("data" to obj("tools" to store.tx { JSONArray(store.table("mobile_tools")) }))) },
    "/app/Api/get_posts.php" to { c -> getPosts(c) },
    "/api/get_content.php" to { c -> getContent(c) },
    "/app/Api/get_content.php" to { c -> getContent(c) },
    "/api/save_post.php" to { c -> savePost(c) },
    "/api/post_image.php" to { c -> postImage(c) },
    "/api/toggle_like.php" to { c -> toggleLike(c) },
    "/api/get_post_comments.php" to { c -> getPostComments(c) },
    "/api/save_comment.php" to { c -> saveComment(c) },
    "/search_api.php" to { c -> search(c) },
    "/api/get_specialists.php" to { c -> getSpecialists(c) },
)

private const val NOT_LOGGED_IN = "not_logged_in"
private val CATEGORY_LABELS = mapOf("problem" to "مشكلة", "evaluation" to "تقييم", "achievement" to "إنجاز", "general" to "عام")

/** A urlencoded request body. */
private fun form(c: Call): Map<String, String> = c.request.body.readUtf8().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

/** A multipart body: text fields, and file parts as (filename, mime, bytes). */
private fun multipart(c: Call): Pair<Map<String, String>, Map<String, Triple<String, String, ByteArray>>> {
    val boundary = c.request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "")
    // ISO-8859-1 keeps every byte as one char, so file bytes survive the split.
    val text = String(c.request.body.readByteArray(), Charsets.ISO_8859_1)
    val fields = mutableMapOf<String, String>()
    val files = mutableMapOf<String, Triple<String, String, ByteArray>>()
    for (part in text.split("--$boundary").drop(1).dropLast(1)) {
        val head = part.substringBefore("\r\n\r\n")
        val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (filename == null) fields[name] = String(body, Charsets.UTF_8)
        else files[name] = Triple(filename, head.substringAfter("Content-Type:", "application/octet-stream").trim(), body)
    }
    return fields to files
}

fun BackendServer.mobileHome(c: Call): MockResponse = store.tx {
    val data = JSONObject(store.table("mobile_home").first().toString())
    val sections = data.getJSONArray("sections")
    for (i in 0 until sections.length()) {
        val s = sections.getJSONObject(i)
        if (s.optString("type") == "stats") s.put("stats", obj(
            "users" to store.users.size,
            "specialists" to store.users.count { it.role == "specialist" },
            "sessions" to store.table("bookings").count { it.optString("status") == "completed" },
            "scales" to store.table("mobile_tools").count { it.optString("category") == "test" },
        ))
    }
    json(obj("data" to data))
}

/** A post as get_posts and search show it; call inside tx. */
private fun BackendServer.postJson(p: JSONObject, viewer: Int?): JSONObject {
    val id = p.getInt("id")
    val author = store.users.firstOrNull { it.id == p.getInt("user_id") }
    val anonymous = p.optBoolean("anonymous")
    return obj(
        "id" to id, "user_id" to p.getInt("user_id"),
        "name" to if (anonymous) "مجهول" else author?.name.orEmpty(),
        "profile_pic" to if (anonymous) "" else author?.avatar.orEmpty(),
        "category" to (CATEGORY_LABELS[p.optString("category")] ?: "عام"),
        "content" to p.optString("content"),
        "likes_count" to store.table("post_likes").count { it.optInt("post_id") == id },
        "comments_count" to store.table("post_comments").count { it.optInt("post_id") == id },
        "image_path" to p.optString("image"),
        "audio_path" to "",
        "is_anonymous" to if (anonymous) 1 else 0,
        "liked_by_me" to store.table("post_likes").any { it.optInt("post_id") == id && it.optInt("user_id") == viewer },
        "created_at" to p.optString("created_at"),
    )
}

// Newest first, limit/offset paged.
fun BackendServer.getPosts(c: Call): MockResponse = store.tx {
    val limit = c.query["limit"]?.toIntOrNull() ?: 10
    val offset = c.query["offset"]?.toIntOrNull() ?: 0
    val rows = store.table("posts").sortedByDescending { it.optInt("id") }.drop(offset).take(limit)
    success("data" to JSONArray(rows.map { postJson(it, c.userId) }))
}

fun BackendServer.getContent(c: Call): MockResponse = store.tx {
    val limit = c.query["limit"]?.toIntOrNull() ?: 10
    val offset = c.query["offset"]?.toIntOrNull() ?: 0
    val type = c.query["type"].orEmpty()
    val all = store.table("content").filter { type.isEmpty() || type == "all" || it.optString("type") == type }
        .sortedByDescending { it.optString("created_at") }
    val page = all.drop(offset).take(limit).map { row ->
        val by = store.users.firstOrNull { it.id == row.optInt("created_by") }
        JSONObject(row.toString()).put("publisher_name", by?.name.orEmpty()).put("publisher_avatar", by?.avatar.orEmpty())
            .put("publisher_handle", by?.handle.orEmpty()).put("created_by", row.optInt("created_by").toString())
    }
    success("content" to JSONArray(page), "has_more" to (offset + limit < all.size))
}

fun BackendServer.savePost(c: Call): MockResponse {
    val userId = c.userId ?: return fail(NOT_LOGGED_IN)
    val (fields, files) = multipart(c)
    if (fields["csrf_token"] != c.session.csrfToken) return fail("Invalid CSRF token.", 403)
    val content = fields["content"].orEmpty().trim()
    if (content.isEmpty()) return fail("اكتب نص المنشور")
    val category = fields["category"].orEmpty().takeIf { it in CATEGORY_LABELS } ?: "general"
    val row = store.insert("posts", JSONObject().put("user_id", userId).put("content", content).put("category", category)
        .put("image", "").put("anonymous", fields["is_anonymous"] == "1").put("created_at", now()))
    val image = files["image"]
    return store.tx {
        if (image != null) {
            // The image is kept in memory and served back by post_image.php.
            store.table("post_images") += JSONObject().put("post_id", row.getInt("id")).put("mime", image.second)
                .put("data", java.util.Base64.getEncoder().encodeToString(image.third))
            row.put("image", "/api/post_image.php?id=" + row.getInt("id"))
        }
        val p = postJson(row, userId)
        success("message" to "تم النشر", "post" to obj("id" to row.getInt("id"), "user_name" to p.getString("name"),
            "user_pic" to p.getString("profile_pic"), "content" to content, "likes" to 0, "comments" to 0,
            "image_path" to row.optString("image"), "audio_path" to "", "is_anonymous" to p.getInt("is_anonymous")))
    }
}

fun BackendServer.postImage(c: Call): MockResponse = store.tx {
    val img = store.table("post_images").firstOrNull { it.optString("post_id") == c.query["id"] }
        ?: return@tx fail("not_found", 404)
    MockResponse().setHeader("Content-Type", img.getString("mime"))
        .setBody(okio.Buffer().write(java.util.Base64.getDecoder().decode(img.getString("data"))))
}

fun BackendServer.toggleLike(c: Call): MockResponse {
    val userId = c.userId ?: return fail("سجل الدخول أولا")
    val postId = form(c)["post_id"]?.toIntOrNull() ?: return fail("post_id")
    return store.tx {
        if (store.table("posts").none { it.optInt("id") == postId }) return@tx fail("المنشور غير موجود")
        val likes = store.table("post_likes")
        val liked = likes.removeAll { it.optInt("post_id") == postId && it.optInt("user_id") == userId }.not()
        if (liked) likes += JSONObject().put("post_id", postId).put("user_id", userId)
        success("action" to if (liked) "liked" else "unliked", "count" to likes.count { it.optInt("post_id") == postId })
    }
}

fun BackendServer.getPostComments(c: Call): MockResponse = store.tx {
    val postId = c.query["post_id"]?.toIntOrNull()
    val rows = store.table("post_comments").filter { it.optInt("post_id") == postId }.sortedBy { it.optInt("id") }
    success("comments" to JSONArray(rows.map { r ->
        val u = store.users.firstOrNull { it.id == r.optInt("user_id") }
        obj("id" to r.getInt("id"), "name" to u?.name.orEmpty(), "profile_pic" to u?.avatar.orEmpty(),
            "content" to r.optString("content"), "created_at" to r.optString("created_at"))
    }))
}

fun BackendServer.saveComment(c: Call): MockResponse {
    val userId = c.userId ?: return fail(NOT_LOGGED_IN)
    val f = form(c)
    val postId = f["post_id"]?.toIntOrNull() ?: return fail("post_id")
    val content = f["content"].orEmpty().trim()
    if (content.isEmpty()) return fail("اكتب تعليقا")
    if (store.tx { store.table("posts").none { it.optInt("id") == postId } }) return fail("المنشور غير موجود")
    store.insert("post_comments", JSONObject().put("post_id", postId).put("user_id", userId).put("content", content)
        .put("created_at", now()))
    return success()
}

/** Specialists whose name, handle or specialization has q, and posts (not anonymous) whose text has it. */
fun BackendServer.search(c: Call): MockResponse = store.tx {
    val q = c.query["q"].orEmpty().trim()
    val hits = JSONArray()
    if (q.isNotEmpty()) {
        store.users.filter { it.role == "specialist" }
            .filter { it.name.contains(q, true) || it.handle.contains(q, true) || it.extra.optString("specialization").contains(q) }
            .forEach { hits.put(obj("id" to it.id.toString(), "type" to "specialist", "title" to it.name,
                "description" to it.extra.optString("specialization"), "url" to "/specialist/" + it.handle, "username" to it.handle)) }
        store.table("posts").filter { !it.optBoolean("anonymous") && it.optString("content").contains(q, true) }.forEach { p ->
            val author = store.users.firstOrNull { it.id == p.getInt("user_id") }
            hits.put(obj("id" to p.getInt("id").toString(), "type" to "post", "title" to author?.name.orEmpty(),
                "description" to p.optString("content"), "url" to "/post/" + p.getInt("id"), "username" to author?.handle.orEmpty()))
        }
    }
    json(obj("hits" to hits))
}

private fun genderOf(u: User) = u.gender.ifEmpty { u.extra.optString("gender") }

/** Specialists with limit/offset and the filters the app sends; every list field comes from the user's extra. */
fun BackendServer.getSpecialists(c: Call): MockResponse = store.tx {
    val q = c.query
    // Like the real API, a filter the app has no reason to send is refused rather than ignored.
    if (q["gender_mode"].let { it != null && it != "my" && it != "opposite" }) return@tx fail("bad gender_mode", 400)
    if (q["min_rating"].let { it != null && (it.toDoubleOrNull() ?: 0.0) <= 0.0 }) return@tx fail("bad min_rating", 400)
    val limit = q["limit"]?.toIntOrNull() ?: 20
    val offset = q["offset"]?.toIntOrNull() ?: 0
    val myGender = store.user(c.userId)?.let { genderOf(it) }.orEmpty()
    val list = store.users.filter { it.role == "specialist" }.filter { u ->
        val x = u.extra
        val price = x.optInt("price")
        (q["specialization"].isNullOrEmpty() || x.optString("specialization") == q["specialization"]) &&
            (q["min_rating"] == null || x.optDouble("rating", 0.0) >= q["min_rating"]!!.toDouble()) &&
            when (q["price_range"]) {
                "0-500" -> price < 500
                "500-1000" -> price in 500..1000
                "1000+" -> price > 1000
                else -> true
            } &&
            // Gender modes are relative to the signed-in user; without one they narrow nothing.
            when (q["gender_mode"]) {
                "my" -> myGender.isEmpty() || genderOf(u) == myGender
                "opposite" -> myGender.isEmpty() || genderOf(u).let { it.isNotEmpty() && it != myGender }
                else -> true
            } &&
            (q["instant"] != "1" || x.optString("instant_status") == "available")
    }.sortedBy { it.id }
    success("data" to JSONArray(list.drop(offset).take(limit).map { u ->
        val x = u.extra
        obj("id" to u.id.toString(), "display_name" to u.name, "handle" to u.handle, "profile_pic" to u.avatar,
            "specialization" to x.optString("specialization"), "avg_rating_public" to x.optDouble("rating", 0.0),
            "rating_count" to x.optInt("rating_count"), "years_experience" to x.optString("years_experience"),
            "qualification" to x.optString("qualification"), "completed_sessions" to x.optInt("completed_sessions"),
            "instant_status" to x.optString("instant_status"), "availability" to x.optString("availability"),
            "verification_status" to x.optString("verification_status"), "is_trainee" to false,
            "role_label" to "أخصائي", "level" to obj("l" to 1, "price_egp" to x.optInt("price")),
            "gender" to genderOf(u), "short_bio" to x.optString("short_bio"), "country" to x.optString("country"),
            "clinic_address" to x.optString("clinic_address"))
    }))
}

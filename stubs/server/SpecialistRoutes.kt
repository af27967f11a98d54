// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// A specialist's page, booking and payment.
package backend

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Base64

val specialistRoutes: Map<String, Route> = mapOf(
    "/app/Api/specialist_profile.php" to { c -> specialistProfile(c) },
    "/api/get_specialist_details.php" to { c -> specialistDetails(c) },
    "/app/Api/get_specialist_level.php" to { c -> specialistLevel(c) },
    "/api/follow_toggle.php" to { c -> followToggle(c) },
    "/app/Api/get_specialist_ratings.php" to { c -> specialistRatings(c, paged = true) },
    "/api/get_specialist_ratings.php" to { c -> specialistRatings(c, paged = false) },
    "/api/get_reviews.php" to { c -> specialistReviews(c) },
    "/app/Api/get_specialist_posts.php" to { c -> specialistPosts(c) },
    "/app/Api/marketing_visit.php" to { c -> marketingVisit(c) },
    "/app/Api/save_post.php" to { c -> saveSpecialistPost(c) },
    // The seed gives only dr-omar an identity card; any other id's image is not found.
    "/uploads/professional_identity/2_square.png" to { identityImage(2) },
)

private const val SPEC_NOT_FOUND = "الأخصائي غير موجود"
private const val SESSION_EXPIRED = "انتهت الجلسة"

/** An url-encoded form body. */
private fun form(c: Call): Map<String, String> = c.request.body.readUtf8().split('&').filter { it.contains('=') }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

private fun expired() = json(obj("status" to "session_expired", "code" to 401, "message" to SESSION_EXPIRED), 401)

private fun csrfOk(c: Call) = c.request.getHeader("X-CSRF-Token") == c.session.csrfToken

/** A specialist or trainee by numeric id or handle; call inside tx. */
private fun BackendServer.specialist(key: String?): User? {
    val k = key?.trim().orEmpty()
    if (k.isEmpty()) return null
    return store.users.firstOrNull { (it.role == "specialist" || it.role == "trainee") && (it.handle == k || it.id.toString() == k) }
}

// A specialist's ratings, newest first; call inside tx.
private fun BackendServer.ratingsOf(u: User) = store.table("reviews").filter { it.optInt("specialist_id") == u.id }
    .sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optInt("id") })

private fun strings(u: User, key: String): JSONArray = u.extra.optJSONArray(key) ?: JSONArray()

fun BackendServer.specialistProfile(c: Call): MockResponse = store.tx {
    val u = specialist(c.query["handle"]) ?: return@tx fail(SPEC_NOT_FOUND)
    val stars = ratingsOf(u).map { it.optInt("stars") }
    val e = u.extra
    json(obj(
        "status" to "success", "id" to u.id.toString(), "name" to u.name, "name_ar" to e.optString("name_ar"),
        "role" to u.role, "handle" to u.handle, "profile_pic" to u.avatar, "cover_photo" to e.optString("cover_photo"),
        "bio" to e.optString("bio"), "is_verified" to (e.optString("verification_status") == "approved"),
        "title" to e.optString("title"), "is_trainee" to (u.role == "trainee"), "languages" to strings(u, "languages"),
        "qualification" to e.optString("qualification"), "experience" to e.optString("experience"),
        "specialty" to e.optString("specialization"), "specializations" to strings(u, "specializations"),
        "rating" to (if (stars.isEmpty()) 0.0 else stars.average()), "rating_count" to stars.size, "rating_scale_max" to 5,
        "sessions" to store.table("bookings").count { it.optInt("specialist_id") == u.id && it.optString("status") == "completed" },
        "trust_score" to e.optInt("trust_score"), "level" to e.optInt("level", 1),
        "availability" to e.optString("availability"), "url" to "/${u.handle}",
    ))
}

fun BackendServer.specialistDetails(c: Call): MockResponse = store.tx {
    val u = specialist(c.query["id"] ?: c.query["handle"]) ?: return@tx fail(SPEC_NOT_FOUND)
    val e = u.extra
    success("specialist" to obj(
        "id" to u.id.toString(), "name" to u.name, "name_ar" to e.optString("name_ar"), "role" to u.role,
        "handle" to u.handle, "profile_pic" to u.avatar, "cover_photo" to e.optString("cover_photo"),
        "bio" to e.optString("bio"), "verification_status" to e.optString("verification_status"),
        "role_label" to e.optString("title"), "is_trainee" to (u.role == "trainee"),
    ))
}

// Prices are kept in US dollars with their value in Egyptian pounds, whatever currency is asked for.
fun BackendServer.specialistLevel(c: Call): MockResponse = store.tx {
    val u = specialist(c.query["specialist"]) ?: return@tx fail(SPEC_NOT_FOUND)
    val e = u.extra
    val level = e.optInt("level", 1)
    success(
        "role_label" to e.optString("title"), "is_trainee" to (u.role == "trainee"),
        "total_points" to e.optInt("total_points"), "level" to level,
        "level_min" to (level - 1) * 100, "level_max" to level * 100, "next_level_threshold" to level * 100,
        "price" to e.optDouble("price_usd", 0.0), "price_egp" to e.optInt("price_egp"),
        "currency" to "USD", "currency_symbol" to "$", "session_minutes" to e.optInt("session_minutes", 50),
    )
}

fun BackendServer.followToggle(c: Call): MockResponse {
    val me = c.userId ?: return expired()
    if (!csrfOk(c)) return fail("Invalid CSRF token.", 403)
    val target = form(c)["target"]
    return store.tx {
        val u = specialist(target) ?: return@tx fail(SPEC_NOT_FOUND)
        if (u.id == me) return@tx fail("لا يمكنك متابعة نفسك")
        val follows = store.table("follows")
        val removed = follows.removeAll { it.optInt("follower_id") == me && it.optInt("specialist_id") == u.id }
        if (!removed) follows += obj("follower_id" to me, "specialist_id" to u.id)
        json(obj("status" to "ok", "following" to !removed,
            "followers_count" to follows.count { it.optInt("specialist_id") == u.id }))
    }
}

// The paged form (app/Api) gives a page with the total; the other gives every rating for the average.
fun BackendServer.specialistRatings(c: Call, paged: Boolean): MockResponse = store.tx {
    val u = specialist(c.query["specialist"]) ?: return@tx fail(SPEC_NOT_FOUND)
    val all = ratingsOf(u)
    val rows = if (!paged) all else
        all.drop(c.query["offset"]?.toIntOrNull() ?: 0).take(c.query["limit"]?.toIntOrNull() ?: 20)
    success("total" to all.size, "ratings" to JSONArray(rows.map { reviewJson(it, "rating") }))
}

fun BackendServer.specialistReviews(c: Call): MockResponse = store.tx {
    val u = specialist(c.query["specialist_id"]) ?: return@tx fail(SPEC_NOT_FOUND)
    success("data" to JSONArray(ratingsOf(u).take(20).map { reviewJson(it, "rating") }))
}

// A review row as the app reads it, with its author; call inside tx.
private fun BackendServer.reviewJson(r: JSONObject, starsKey: String): JSONObject {
    val author = store.users.firstOrNull { it.id == r.optInt("client_id") }
    return obj("id" to r.optInt("id").toString(), "user_name" to (author?.name ?: ""), "user_pic" to (author?.avatar ?: ""),
        starsKey to r.optInt("stars"), "comment" to r.optString("comment"), "created_at" to r.optString("created_at"))
}

private val categoryLabels = mapOf("achievement" to "إنجاز", "evaluation" to "تقييم", "problem" to "مشكلة", "general" to "عام")

// Posts that mention the specialist, newest first.
fun BackendServer.specialistPosts(c: Call): MockResponse = store.tx {
    val u = specialist(c.query["handle"]) ?: return@tx fail(SPEC_NOT_FOUND)
    val rows = store.table("posts").filter { it.optInt("mentioned_specialist_id") == u.id }
        .sortedByDescending { it.optInt("id") }.take(c.query["limit"]?.toIntOrNull() ?: 20)
    success("posts" to JSONArray(rows.map { p ->
        val anonymous = p.optBoolean("anonymous")
        val author = if (anonymous) null else store.users.firstOrNull { it.id == p.optInt("user_id") }
        obj("id" to p.optInt("id"), "user_name" to (author?.name ?: ""), "user_pic" to (author?.avatar ?: ""),
            "is_anonymous" to (if (anonymous) 1 else 0), "category_label" to (categoryLabels[p.optString("category")] ?: "عام"),
            "content" to p.optString("content"), "image" to p.optString("image"), "audio" to p.optString("audio"),
            "likes_count" to store.table("post_likes").count { it.optInt("post_id") == p.optInt("id") },
            "comments_count" to store.table("post_comments").count { it.optInt("post_id") == p.optInt("id") },
            "time_text" to p.optString("created_at"))
    }))
}

fun BackendServer.marketingVisit(c: Call): MockResponse = store.tx {
    val u = specialist(form(c)["specialist_id"]) ?: return@tx fail(SPEC_NOT_FOUND)
    u.extra.put("marketing_visits", u.extra.optInt("marketing_visits") + 1)
    json(obj("status" to "ok"))
}

// A post about a specialist, written from their page.
fun BackendServer.saveSpecialistPost(c: Call): MockResponse {
    val me = c.userId ?: return expired()
    if (!csrfOk(c)) return fail("Invalid CSRF token.", 403)
    val f = form(c)
    val category = f["category"].orEmpty()
    val content = f["content"].orEmpty().trim()
    val rating = f["rating"]?.toIntOrNull() ?: 0
    when {
        content.isEmpty() -> return fail("اكتب ما يدور في ذهنك أولاً")
        category !in categoryLabels -> return fail("تصنيف غير معروف")
        category == "evaluation" && rating !in 1..5 -> return fail("اختر تقييمك أولاً")
    }
    val spec = store.tx { specialist(f["mentioned_specialist_id"]) } ?: return fail(SPEC_NOT_FOUND)
    val row = store.insert("posts", obj("user_id" to me, "content" to content, "category" to category, "image" to "",
        "anonymous" to (f["is_anonymous"] == "1"), "created_at" to now(), "mentioned_specialist_id" to spec.id)
        .apply { if (category == "evaluation") put("rating", rating) })
    return json(obj("status" to "ok", "post_id" to row.optInt("id")))
}

// The card is a PNG kept in the seed; a HEAD answer loses the image in BackendServer.handle.
fun BackendServer.identityImage(userId: Int): MockResponse {
    val png = store.tx { store.user(userId)?.extra?.optString("identity_card_png") }.orEmpty()
    if (png.isEmpty()) return fail("not_found", 404)
    return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(Base64.getDecoder().decode(png)))
}

// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The user's profile, notes, bookings as a client, account settings.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.util.Base64

private const val NOT_LOGGED_IN = "يجب تسجيل الدخول أولاً"
private const val BAD_CSRF = "رمز الحماية غير صالح، أعد المحاولة"
private const val NO_USER = "المستخدم غير موجود"

val profileRoutes: Map<String, Route> = mapOf(
    "/app/Api/get_user_data_enhanced.php" to { c -> enhancedUser(c) },
    "/app/Api/get_user_posts.php" to { c -> userPosts(c) },
    "/api/update_profile.php" to { c -> updateProfile(c) },
    "/uploads/image.php" to { c -> uploadedImage(c) },
    "/api/delete_account.php" to { c -> deleteAccount(c) },
    "/app/Api/personal_notes.php" to { c -> personalNotes(c) },
    // A specialist's month (?specialist=) is the schedule area's; the rest (mode=client) is this one's.
    "/api/get_bookings.php" to { c ->
        if (c.query.containsKey("specialist")) scheduleRoutes["/api/get_bookings.php"]?.invoke(this, c) ?: fail("not_found", 404)
        else clientBookings(c)
    },
    "/api/cancel_booking.php" to { c -> cancelBooking(c) },
    "/api/submit_review_v2.php" to { c -> submitReview(c) },
)

private fun expired() = json(obj("status" to "session_expired", "code" to 401))

// Writes need the session's token in the X-CSRF-Token header.
private fun csrfOk(c: Call) = c.request.getHeader("X-CSRF-Token") == c.session.csrfToken

private fun badCsrf() = json(obj("status" to "error", "message" to BAD_CSRF), 403)

private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

private fun form(c: Call): Map<String, String> = c.request.body.clone().readUtf8().split('&').filter { '=' in it }
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

/** A multipart body's parts: name -> (filename or null, content type, bytes). */
private fun multipart(c: Call): Map<String, Triple<String?, String, ByteArray>> {
    val boundary = c.request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "").ifEmpty { return emptyMap() }
    // ISO-8859-1 maps every byte to one char, so the file bytes survive the split.
    val text = String(c.request.body.clone().readByteArray(), Charsets.ISO_8859_1)
    return text.split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n", "").ifEmpty { return@mapNotNull null }
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "text/plain"
        name to Triple(filename, type, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }.toMap()
}

private fun ageOf(u: User): String = u.extra.optString("age").ifEmpty {
    try { Period.between(LocalDate.parse(u.dateOfBirth), LocalDate.now()).years.toString() } catch (e: Exception) { "" }
}

/** ?id= or ?user= (a handle) names the user; neither means the caller. Contact details only go to their owner. */
fun BackendServer.enhancedUser(c: Call): MockResponse = store.tx {
    val u = when {
        c.query["id"] != null -> store.user(c.query["id"]?.toIntOrNull())
        c.query["user"] != null -> store.users.firstOrNull { it.handle == c.query["user"] }
        else -> store.user(c.userId)
    } ?: return@tx if (c.userId == null && c.query.isEmpty()) fail(NOT_LOGGED_IN) else fail(NO_USER)
    val follows = store.table("follows").filter { it.optInt("specialist_id") == u.id }
    val user = obj("id" to u.id, "name" to u.name, "name_ar" to u.extra.optString("name_ar"), "handle" to u.handle,
        "role" to u.role, "bio" to u.extra.optString("bio"), "profile_pic" to u.avatar,
        "cover_photo" to u.extra.optString("cover_photo"), "specialization" to u.extra.optString("specialization"),
        "gender" to u.gender.ifEmpty { u.extra.optString("gender") }, "age" to ageOf(u), "plan" to u.plan, "created_at" to u.extra.optString("created_at"),
        "followers_count" to follows.size, "is_following" to follows.any { it.optInt("follower_id") == c.userId })
    if (u.id == c.userId) user.put("email", u.email).put("whatsapp", u.whatsapp).put("address", u.address.ifEmpty { u.extra.optString("address") })
        .put("marketing_consent", u.extra.optString("marketing_consent"))
    success("user" to user)
}

/** ?user= (handle or id) or the caller; anonymous posts show only to their author. */
fun BackendServer.userPosts(c: Call): MockResponse = store.tx {
    val key = c.query["user"]
    val u = (if (key == null) store.user(c.userId) else store.users.firstOrNull { it.handle == key || it.id.toString() == key })
        ?: return@tx fail(if (key == null) NOT_LOGGED_IN else NO_USER)
    val posts = store.table("posts").filter { it.optInt("user_id") == u.id && (u.id == c.userId || !it.optBoolean("anonymous")) }
        .sortedByDescending { it.optString("created_at") }
        .map { p ->
            val id = p.optInt("id")
            obj("id" to id, "content" to p.optString("content"), "category" to p.optString("category"),
                "image" to p.optString("image"), "created_at" to p.optString("created_at"),
                "likes_count" to store.table("post_likes").count { it.optInt("post_id") == id },
                "comments_count" to store.table("post_comments").count { it.optInt("post_id") == id },
                "user_name" to u.name, "user_avatar" to u.avatar)
        }
    success("posts" to JSONArray(posts))
}

/** A form edits the details; a multipart body carries a new profile_pic or cover_photo. */
fun BackendServer.updateProfile(c: Call): MockResponse {
    val u = store.user(c.userId) ?: return expired()
    if (!csrfOk(c)) return badCsrf()
    if (c.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")) {
        val parts = multipart(c)
        val (field, file) = listOf("profile_pic", "cover_photo").firstNotNullOfOrNull { f -> parts[f]?.let { f to it } }
            ?: return fail("لم يتم إرسال صورة")
        if (!file.second.startsWith("image/") || file.third.isEmpty()) return fail("الملف ليس صورة")
        val id = store.insert("uploads", JSONObject().put("mime", file.second).put("bytes", file.third)).optInt("id")
        val link = "$url/uploads/image.php?id=$id"
        store.tx { if (field == "profile_pic") u.avatar = link else u.extra.put("cover_photo", link) }
        return success("message" to "تم رفع الصورة بنجاح", "${field}_url" to link)
    }
    val f = form(c)
    val name = f["username"].orEmpty().trim()
    val email = f["email"].orEmpty().trim()
    val age = f["age"].orEmpty().trim()
    return store.tx {
        when {
            name.isEmpty() -> fail("الاسم مطلوب")
            email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> fail("البريد الإلكتروني غير صالح")
            email.isNotEmpty() && store.users.any { it.id != u.id && it.hasContact(email) } -> fail("البريد الإلكتروني مستخدم بالفعل")
            age.isNotEmpty() && age.toIntOrNull()?.takeIf { it in 1..120 } == null -> fail("العمر غير صالح")
            else -> {
                u.name = name
                u.email = email
                f["whatsapp"]?.let { u.whatsapp = it.trim() }
                f["address"]?.let { u.address = it.trim() }
                f["gender"]?.let { u.gender = it }
                // Seeded address and gender sit in extra until the first edit.
                u.extra.remove("address"); u.extra.remove("gender")
                u.extra.put("bio", f["bio"].orEmpty()).put("age", age).put("marketing_consent", f["marketing_consent"] ?: "0")
                if (u.role == "specialist" || u.role == "trainee") f["specialization"]?.let { u.extra.put("specialization", it) }
                success("message" to "تم تحديث الملف الشخصي")
            }
        }
    }
}

/** An uploaded picture (seeded ones carry their bytes as base64 "data"). */
fun BackendServer.uploadedImage(c: Call): MockResponse {
    val row = store.tx { store.table("uploads").firstOrNull { it.optInt("id") == c.query["id"]?.toIntOrNull() } }
        ?: return fail("not_found", 404)
    val bytes = row.opt("bytes") as? ByteArray ?: Base64.getDecoder().decode(row.getString("data"))
    return MockResponse().setHeader("Content-Type", row.getString("mime")).setBody(okio.Buffer().write(bytes))
}

/** Removes the user and every way back in: sessions, remember tokens, the cookie. */
fun BackendServer.deleteAccount(c: Call): MockResponse {
    val id = c.userId ?: return expired()
    if (!csrfOk(c)) return badCsrf()
    store.tx {
        store.users.removeAll { it.id == id }
        store.rememberTokens.values.removeAll { it == id }
        store.sessions.values.filter { it.userId == id }.forEach { it.userId = null }
    }
    c.setCookies += "ellanex_remember=; Path=/; Max-Age=0"
    return success("message" to "تم حذف الحساب بنجاح")
}

/** GET ?action=list; POST JSON {action: create|update|delete}. Each user sees and edits only their own notes. */
fun BackendServer.personalNotes(c: Call): MockResponse {
    val me = c.userId ?: return fail(NOT_LOGGED_IN)
    if (c.request.method == "GET") return store.tx {
        success("notes" to JSONArray(store.table("personal_notes").filter { it.optInt("user_id") == me }
            .sortedByDescending { it.optString("created_at") }))
    }
    val b = c.body()
    val keys = listOf("title", "description", "type", "priority", "tags")
    return when (b.optString("action")) {
        "create" -> {
            if (b.optString("title").isBlank()) return fail("العنوان مطلوب")
            val row = JSONObject().put("user_id", me).put("status", "pending").put("progress", 0).put("created_at", now())
            keys.forEach { row.put(it, b.optString(it).trim()) }
            success("note" to store.insert("personal_notes", row))
        }
        "update", "delete" -> store.tx {
            val t = store.table("personal_notes")
            val note = t.firstOrNull { it.optInt("id") == b.optInt("note_id") && it.optInt("user_id") == me }
                ?: return@tx fail("الملاحظة غير موجودة")
            if (b.optString("action") == "delete") t.remove(note)
            else {
                (keys + "status").forEach { if (b.has(it)) note.put(it, b.optString(it)) }
                note.put("progress", if (note.optString("status") == "completed") 100 else note.optInt("progress"))
            }
            success()
        }
        else -> fail("unknown_action")
    }
}

/** The caller's bookings as a client, with the specialist's name and picture; cancelled ones drop out. */
fun BackendServer.clientBookings(c: Call): MockResponse {
    val me = c.userId ?: return json(obj("status" to "not_logged_in"))
    return store.tx {
        val rows = store.table("bookings").filter { it.optInt("client_id") == me && it.optString("status") != "cancelled" }
            .sortedWith(compareByDescending<JSONObject> { it.optString("date") }.thenByDescending { it.optInt("hour") })
            .map { b ->
                val s = store.user(b.optInt("specialist_id"))
                obj("id" to b.optInt("id"), "date" to b.optString("date"), "booking_hour" to b.optInt("hour"),
                    "status" to b.optString("status"), "specialist_id" to b.optInt("specialist_id"),
                    "user_name" to (s?.name ?: ""), "user_avatar" to (s?.avatar ?: ""))
            }
        success("bookings" to JSONArray(rows))
    }
}

/** Cancels the caller's pending or confirmed booking, but not within 24 hours of its start. */
fun BackendServer.cancelBooking(c: Call): MockResponse {
    val me = c.userId ?: return expired()
    if (!csrfOk(c)) return badCsrf()
    val f = form(c)
    val specId = f["specialist_id"]?.toIntOrNull()
    val b = store.tx {
        store.table("bookings").firstOrNull {
            it.optInt("client_id") == me && it.optInt("specialist_id") == specId && it.optString("date") == f["date"] &&
                it.optInt("hour") == f["hour"]?.toIntOrNull() && it.optString("status") in setOf("pending", "confirmed")
        }
    } ?: return fail("لم يتم العثور على حجز قابل للإلغاء")
    val start = LocalDate.parse(b.getString("date")).atTime(b.getInt("hour"), 0)
    if (start.isBefore(LocalDateTime.now().plusHours(24))) return fail("لا يمكن إلغاء الحجز قبل أقل من 24 ساعة من موعده")
    store.tx { b.put("status", "cancelled") }
    store.notify(specId!!, "booking", "إلغاء حجز", "تم إلغاء حجز يوم ${b.getString("date")} الساعة ${b.getInt("hour")}:00")
    return success("message" to "تم إلغاء الحجز بنجاح")
}

/** A rating of the caller's completed session (session_id is the booking's id), once. */
fun BackendServer.submitReview(c: Call): MockResponse {
    val me = c.userId ?: return expired()
    if (!csrfOk(c)) return badCsrf()
    val body = c.body()
    val stars = body.optInt("overall")
    return store.tx {
        val b = store.table("bookings").firstOrNull { it.optInt("id") == body.optInt("session_id") && it.optInt("client_id") == me }
        when {
            b == null -> fail("الجلسة غير موجودة")
            b.optString("status") != "completed" -> fail("يمكن تقييم الجلسة بعد انتهائها فقط")
            stars !in 1..5 -> fail("قيّم من 1 إلى 5")
            store.table("reviews").any { it.optInt("booking_id") == b.optInt("id") } -> fail("لقد قيّمت هذه الجلسة من قبل")
            else -> {
                store.insert("reviews", JSONObject().put("booking_id", b.optInt("id")).put("specialist_id", b.optInt("specialist_id"))
                    .put("client_id", me).put("stars", stars).put("comment", body.optString("comment")).put("created_at", now()))
                store.notify(b.optInt("specialist_id"), "review", "تقييم جديد", "حصلت على تقييم $stars من 5")
                json(obj("status" to "ok", "message" to "شكراً لتقييمك"))
            }
        }
    }
}

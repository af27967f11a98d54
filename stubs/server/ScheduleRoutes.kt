// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// A specialist's schedule settings and dashboard; the free slots, booking and payment.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth

private const val NOT_FREE = "الموعد غير متاح حالياً، اختر موعداً آخر"
private const val NO_ORDER = "الطلب غير موجود"
// The platform keeps a fifth of each payment; the rest is the specialist's.
private const val NET_SHARE = 0.8

val scheduleRoutes: Map<String, Route> = mapOf(
    "/app/Api/get_specialist_settings.php" to { c -> specialistSettings(c) },
    "/app/Api/save_specialist_settings.php" to { c -> saveSpecialistSettings(c) },
    // The client's own bookings (mode=client) are the profile area's; this file answers a specialist's month.
    "/api/get_bookings.php" to { c ->
        if (c.query.containsKey("specialist")) specialistMonth(c)
        else profileRoutes["/api/get_bookings.php"]?.invoke(this, c) ?: fail("not_found", 404)
    },
    "/app/Api/create_pending_bookings_batch.php" to { c -> createPendingBookings(c) },
    "/app/Payment/payment.php" to { c -> checkoutPage(c) },
    "/app/Payment/paysky_pay.php" to { c -> payOrder(c) },
    "/api/submit_manual_payment.php" to { c -> submitManualPayment(c) },
    "/app/Api/save_booking.php" to { c -> saveBooking(c) },
    "/api/get_specialist_dashboard.php" to { c -> specialistDashboard(c) },
)

private fun expired() = json(obj("status" to "session_expired", "message" to "not_logged_in"), 401)
private fun csrfOk(c: Call) = c.request.getHeader("X-CSRF-Token") == c.session.csrfToken

private fun BackendServer.userByKey(key: String?): User? =
    store.tx { store.users.firstOrNull { it.id.toString() == key?.trim() || it.handle == key?.trim() } }

private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** The settings in force on [day]: saved ones from their apply_from date, the previous ones before it. */
private fun settingsOn(u: User, day: LocalDate): JSONObject {
    val s = u.extra.optJSONObject("settings") ?: JSONObject()
    val from = s.optString("apply_from").takeIf { it.length == 10 }?.let(LocalDate::parse)
    return if (from != null && day < from) u.extra.optJSONObject("settings_previous") ?: JSONObject() else s
}

/** Work hours less breaks, on a day that is no weekly day off; with [closures], less dates off and blocked spans. */
private fun openHours(s: JSONObject, day: LocalDate, closures: Boolean): Set<Int> {
    val offs = s.optJSONArray("week_offs")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    if (day.dayOfWeek.value % 7 in offs) return emptySet()
    if (closures) {
        val from = s.optString("apply_from").takeIf { it.length == 10 }?.let(LocalDate::parse) ?: LocalDate.MIN
        for (off in s.optJSONArray("date_offs").strings()) {
            // An entry is a date, or a blocked span ("فترة مغلقة: 7 يوم") counted from the day the settings apply.
            if (off == day.toString()) return emptySet()
            val span = Regex("(\\d+) يوم").find(off)?.groupValues?.get(1)?.toLongOrNull() ?: continue
            if (off.length != 10 && day >= from && day < from.plusDays(span)) return emptySet()
        }
    }
    val hours = (s.optInt("work_start", 8) until s.optInt("work_end", 22)).toMutableSet()
    for (b in s.optJSONArray("breaks").strings()) {
        val (a, e) = b.split('-').map { it.trim().substringBefore(':').toIntOrNull() }.takeIf { it.size == 2 } ?: continue
        if (a != null && e != null) hours -= (a until e).toSet()
    }
    return hours
}

private fun taken(b: JSONObject) = b.optString("status") in listOf("pending", "confirmed", "completed")

private fun BackendServer.slotFree(u: User, date: String, hour: Int): Boolean {
    val day = try { LocalDate.parse(date) } catch (e: Exception) { return false }
    return hour in openHours(settingsOn(u, day), day, true) && store.tx {
        store.table("bookings").none { it.optInt("specialist_id") == u.id && it.optString("date") == date && it.optInt("hour") == hour && taken(it) }
    }
}

fun BackendServer.specialistSettings(c: Call): MockResponse {
    val u = userByKey(c.query["user"]) ?: return fail("not_found")
    return store.tx { success("settings" to JSONObject((u.extra.optJSONObject("settings") ?: JSONObject()).toString())) }
}

fun BackendServer.saveSpecialistSettings(c: Call): MockResponse {
    val u = store.user(c.userId) ?: return expired()
    if (!csrfOk(c)) return expired()
    if (u.role != "specialist" && u.role != "trainee") return fail("غير مسموح")
    val b = c.body()
    val start = b.optInt("work_start", -1)
    val end = b.optInt("work_end", -1)
    if (start !in 0..23 || end !in 1..24 || end <= start) return fail("ساعات الدوام غير صحيحة")
    val fromDate = b.optString("apply_mode") == "from_date"
    val from = if (fromDate) try { LocalDate.parse(b.optString("apply_from").trim()) } catch (e: Exception) { return fail("تاريخ التطبيق غير صحيح") }
        else LocalDate.now()
    store.tx {
        val old = u.extra.optJSONObject("settings")
        // From a date, the settings in force until then are kept for the days before it.
        if (fromDate && old != null) u.extra.put("settings_previous", settingsOn(u, from.minusDays(1)))
        else u.extra.remove("settings_previous")
        val s = JSONObject(b.toString()).put("apply_from", from.toString())
        if (u.extra.has("session_minutes")) s.put("session_duration", u.extra.optInt("session_minutes"))
        u.extra.put("settings", s)
    }
    return success("message" to "تم حفظ إعدادات الجدول")
}

/** A month's taken hours: bookings, and the hours that today's settings show open but are closed on that day. */
fun BackendServer.specialistMonth(c: Call): MockResponse {
    val u = userByKey(c.query["specialist"]) ?: return fail("not_found")
    val month = try { YearMonth.parse(c.query["month"].orEmpty()) } catch (e: Exception) { return fail("bad_month") }
    val rows = JSONArray()
    store.tx {
        store.table("bookings").filter { it.optInt("specialist_id") == u.id && it.optString("date").startsWith(month.toString()) }
            .forEach { rows.put(obj("date" to it.optString("date"), "hour" to it.optInt("hour"), "status" to it.optString("status"))) }
        val latest = u.extra.optJSONObject("settings") ?: JSONObject()
        for (d in 1..month.lengthOfMonth()) {
            val day = month.atDay(d)
            val closed = openHours(latest, day, false) - openHours(settingsOn(u, day), day, true)
            closed.sorted().forEach { rows.put(obj("date" to day.toString(), "hour" to it, "status" to "selected")) }
        }
    }
    return success("bookings" to rows)
}

fun BackendServer.createPendingBookings(c: Call): MockResponse {
    val client = store.user(c.userId) ?: return expired()
    if (!csrfOk(c)) return expired()
    val b = c.body()
    val spec = store.user(b.optInt("specialist_id")) ?: return json(obj("status" to "error", "error" to "الأخصائي غير موجود"))
    val sessions = b.optJSONArray("sessions") ?: JSONArray()
    if (sessions.length() == 0 || spec.id == client.id) return json(obj("status" to "error", "error" to "بيانات الجلسة غير صالحة"))
    return store.tx {
        val slots = (0 until sessions.length()).map { sessions.getJSONObject(it) }
        if (slots.any { !slotFree(spec, it.optString("date"), it.optInt("hour", -1)) })
            return@tx json(obj("status" to "error", "error" to NOT_FREE))
        // The first session between a client and a specialist is free and booked at once.
        val free = store.table("bookings").none { it.optInt("client_id") == client.id && it.optInt("specialist_id") == spec.id && it.optString("status") != "cancelled" }
        // Transfers are in Egyptian pounds, so orders are too.
        val price = spec.extra.optDouble("price_egp", 0.0)
        val amount = if (free) 0.0 else price * slots.size
        val orderId = "ORD-" + Store.randomToken(6)
        val ids = slots.map { s ->
            store.insert("bookings", obj("client_id" to client.id, "specialist_id" to spec.id, "date" to s.optString("date"),
                "hour" to s.optInt("hour"), "status" to if (amount == 0.0) "confirmed" else "pending", "price" to amount / slots.size,
                "order_id" to orderId, "session_type" to s.optString("type", "video"), "created_at" to now())).optInt("id")
        }
        if (amount == 0.0) store.notify(spec.id, "booking", "حجز جديد", "${client.name} حجز جلسة ${slots[0].optString("date")}")
        success("order_id" to orderId, "final_amount" to amount, "booking_ids_str" to ids.joinToString(","), "free_session" to free,
            "message" to if (amount == 0.0) "تم تأكيد الجلسة" else "تم حجز الموعد بانتظار الدفع")
    }
}

private fun BackendServer.orderBookings(orderId: String?) =
    store.tx { store.table("bookings").filter { it.optString("order_id") == orderId && orderId != null } }

/** The card gateway's page: pay or cancel, each through paysky_pay.php, which then leads to the gateway's callback URL. */
fun BackendServer.checkoutPage(c: Call): MockResponse {
    val orderId = c.query["order_id"].orEmpty()
    val rows = orderBookings(orderId)
    if (rows.isEmpty()) return MockResponse().setResponseCode(404).setBody(NO_ORDER)
    val amount = rows.sumOf { it.optDouble("price") }
    val html = """<!doctype html><html dir="rtl"><body><h3>الدفع بالبطاقة</h3><p>رقم الطلب: $orderId</p><p>المبلغ: $amount</p>
        |<a id="pay" href="/app/Payment/paysky_pay.php?order_id=$orderId">ادفع الآن</a>
        |<a id="cancel" href="/app/Payment/paysky_pay.php?order_id=$orderId&amp;cancel=1">إلغاء</a></body></html>""".trimMargin()
    return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
}

fun BackendServer.payOrder(c: Call): MockResponse {
    val orderId = c.query["order_id"].orEmpty()
    val rows = orderBookings(orderId).filter { it.optString("status") == "pending" }
    if (rows.isEmpty()) return redirect("/app/Payment/paysky_callback.php?booking=failed&order_id=$orderId")
    if (c.query["cancel"] == "1") {
        store.tx { rows.forEach { it.put("status", "cancelled") } }
        return redirect("/app/Payment/paysky_callback.php?payment=cancel&order_id=$orderId")
    }
    val first = rows[0]
    store.tx { rows.forEach { it.put("status", "confirmed") } }
    store.insert("payments", obj("order_id" to orderId, "user_id" to first.optInt("client_id"), "specialist_id" to first.optInt("specialist_id"),
        "amount" to rows.sumOf { it.optDouble("price") }, "method" to "card", "status" to "completed", "created_at" to now()))
    store.notify(first.optInt("specialist_id"), "booking", "حجز جديد", "تم دفع جلسة ${first.optString("date")}")
    return redirect("/app/Payment/paysky_callback.php?booking=success&order_id=$orderId")
}

/** The text fields and the one file of a multipart body. */
private fun multipart(c: Call): Pair<Map<String, String>, ByteArray?> {
    val boundary = c.request.getHeader("Content-Type")?.substringAfter("boundary=", "").orEmpty()
    val body = c.request.body.readByteArray()
    val text = String(body, Charsets.ISO_8859_1)
    val fields = HashMap<String, String>()
    var file: ByteArray? = null
    for (part in text.split("--$boundary").drop(1).dropLast(1)) {
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        if (head.contains("filename=")) file = content else fields[name] = String(content, Charsets.UTF_8)
    }
    return fields to file
}

fun BackendServer.submitManualPayment(c: Call): MockResponse {
    val u = store.user(c.userId) ?: return expired()
    if (!csrfOk(c)) return expired()
    val key = c.request.getHeader("Idempotency-Key").orEmpty()
    // A repeated request (same key) gets the first answer and adds nothing.
    store.tx { store.table("manual_payments").firstOrNull { it.optString("key") == key && key.isNotEmpty() } }
        ?.let { return json(it.getJSONObject("answer")) }
    val (f, receipt) = multipart(c)
    val rows = orderBookings(f["order_id"]).filter { it.optInt("client_id") == u.id && it.optString("status") == "pending" }
    val answer = when {
        rows.isEmpty() -> obj("status" to "error", "message" to NO_ORDER)
        f["sender_phone"].isNullOrBlank() -> obj("status" to "error", "message" to "أدخل رقم الهاتف المحوَّل منه")
        receipt == null || receipt.isEmpty() -> obj("status" to "error", "message" to "أرفق صورة الإيصال")
        else -> {
            store.insert("payments", obj("order_id" to f["order_id"], "user_id" to u.id, "specialist_id" to rows[0].optInt("specialist_id"),
                "amount" to rows.sumOf { it.optDouble("price") }, "method" to "manual", "status" to "under_review",
                "sender_phone" to f["sender_phone"], "contact_whatsapp" to f["contact_whatsapp"], "receipt_size" to receipt.size, "created_at" to now()))
            obj("status" to "success", "message" to "تم استلام الإيصال، وسيتم تأكيد حجزك بعد مراجعة التحويل")
        }
    }
    if (key.isNotEmpty()) store.insert("manual_payments", obj("key" to key, "answer" to answer))
    return json(answer)
}

/** Confirms that the caller's booking of a slot stands once its order is paid. */
fun BackendServer.saveBooking(c: Call): MockResponse {
    val u = store.user(c.userId) ?: return json(obj("status" to "not_logged_in"))
    if (c.request.getHeader("X-CSRF-Token") != c.session.csrfToken) return json(obj("status" to "session_expired"))
    val f = c.request.body.readUtf8().split('&').associate {
        java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val spec = userByKey(f["specialist_id"]) ?: return json(obj("status" to "error", "error" to "الأخصائي غير موجود"))
    val booking = store.tx {
        store.table("bookings").lastOrNull { it.optInt("client_id") == u.id && it.optInt("specialist_id") == spec.id &&
            it.optString("date") == f["date"] && it.optInt("hour") == f["hour"]?.toIntOrNull() && it.optString("status") != "cancelled" }
    }
    return when (booking?.optString("status")) {
        "confirmed", "completed" -> json(obj("status" to "ok", "ok" to true, "booking_id" to booking.optInt("id")))
        "pending" -> json(obj("status" to "error", "error" to "لم يتم تأكيد الدفع بعد"))
        else -> json(obj("status" to "error", "error" to "لا يوجد حجز لهذا الموعد"))
    }
}

private fun BackendServer.sessionRow(b: JSONObject): JSONObject {
    val client = store.user(b.optInt("client_id"))
    return obj("id" to b.optInt("id").toString(), "booking_date" to b.optString("date"), "booking_hour" to b.optInt("hour"),
        "status" to b.optString("status"), "session_type" to b.optString("session_type", "video"),
        "client_name" to client?.name.orEmpty(), "client_pic" to client?.avatar.orEmpty())
}

/** The signed-in specialist's (or trainee's) numbers, from the bookings, payments and reviews tables. */
fun BackendServer.specialistDashboard(c: Call): MockResponse {
    val u = store.user(c.userId) ?: return fail("not_logged_in")
    val today = LocalDate.now().toString()
    return store.tx {
        val mine = store.table("bookings").filter { it.optInt("specialist_id") == u.id }
        val live = mine.filter { it.optString("status") in listOf("pending", "confirmed") }
        val payments = store.table("payments").filter { it.optInt("specialist_id") == u.id }
        val paid = payments.filter { it.optString("status") == "completed" }
        val reviews = store.table("reviews").filter { it.optInt("specialist_id") == u.id }
        val data = obj(
            "stats" to obj("completed_sessions" to mine.count { it.optString("status") == "completed" },
                "pending_sessions" to live.count { it.optString("date") >= today },
                "avg_rating" to (reviews.map { it.optDouble("stars") }.average().takeIf { !it.isNaN() } ?: 0.0),
                "rating_count" to reviews.size),
            "revenue" to obj("total" to paid.sumOf { it.optDouble("amount") }),
            "available_balance" to paid.sumOf { it.optDouble("amount") } * NET_SHARE,
            "today" to JSONArray(live.filter { it.optString("date") == today }.sortedBy { it.optInt("hour") }.map { sessionRow(it) }),
            "upcoming" to JSONArray(live.filter { it.optString("date") > today }.sortedBy { it.optString("date") + "%02d".format(it.optInt("hour")) }.map { sessionRow(it) }),
            "transactions" to JSONArray(payments.sortedByDescending { it.optString("created_at") }.map {
                obj("id" to it.optInt("id").toString(), "total_amount" to it.optDouble("amount"), "net_amount" to it.optDouble("amount") * NET_SHARE,
                    "status" to it.optString("status"), "created_at" to it.optString("created_at"), "type" to it.optString("method"))
            }),
        )
        if (u.role == "trainee") {
            // A trainee's supervised hours: the logged ones, approved or not, count once approved.
            val hours = store.table("trainee_hours").filter { it.optInt("trainee_id") == u.id }
            val supervisor = store.users.firstOrNull { it.id == u.extra.optInt("supervisor_id") }
            data.put("trainee_hours_completed", hours.filter { it.optString("status") == "approved" }.sumOf { it.optInt("hours") })
                .put("trainee_hours_total", u.extra.optInt("trainee_hours_required", 100))
                .put("supervisor_name", supervisor?.name.orEmpty()).put("supervisor_handle", supervisor?.handle.orEmpty())
                .put("supervisor_avatar", supervisor?.avatar.orEmpty())
                .put("hour_records", JSONArray(hours.map { JSONObject(it.toString()) }))
                .put("case_reports", JSONArray(store.table("trainee_case_reports").filter { it.optInt("trainee_id") == u.id }.map { JSONObject(it.toString()) }))
        }
        success("data" to data)
    }
}

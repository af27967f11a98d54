// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The trainee application.
package backend

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

val traineeRoutes: Map<String, Route> = mapOf(
    "/api/get_trainees.php" to { c -> getTrainees(c) },
    "/api/trainee_admission_status.php" to { c -> admissionStatus(c) },
    "/api/trainee_admission_draft.php" to { c -> if (c.request.method == "POST") saveDraft(c) else loadDraft(c) },
    "/api/ajax_save_trainee_application.php" to { c -> saveApplicationStep(c) },
    "/api/trainee_admission_submit.php" to { c -> submitApplication(c) },
)

private const val REQUIRED = "هذا الحقل مطلوب"
private const val BAD_PHONE = "رقم الواتساب غير صالح"
private const val BAD_YEAR = "سنة التخرج غير صالحة"
private const val STALE_DRAFT = "تغيّرت المسودة من جهاز آخر، أعد فتح الطلب"
private const val ALREADY_SUBMITTED = "تم إرسال الطلب بالفعل"
private const val INCOMPLETE = "أكمل كل الحقول المطلوبة قبل الإرسال"

// The application's required fields, as the app's form (FieldDef) names them.
private val requiredFields = listOf("full_name", "phone", "gender", "degree", "university", "graduation_year", "motivation")

private fun error(code: String, message: String, http: Int) =
    json(obj("success" to false, "status" to "error", "error" to obj("code" to code, "message" to message)), http)

private fun authRequired() = error("AUTH_REQUIRED", "Authentication required.", 401)

private fun Call.csrfOk() = request.getHeader("X-CSRF-Token") == session.csrfToken

// The same filters get_specialists takes, plus min_level and search.
fun BackendServer.getTrainees(c: Call): MockResponse {
    val q = c.query
    val limit = q["limit"]?.toIntOrNull() ?: 50
    val offset = q["offset"]?.toIntOrNull() ?: 0
    val myGender = store.user(c.userId)?.gender.orEmpty()
    val rows = store.tx {
        store.users.filter { it.role == "trainee" }.filter { u ->
            val x = u.extra
            val price = x.optInt("price_egp")
            val range = q["price_range"].orEmpty()
            val search = q["search"].orEmpty()
            (q["specialization"].isNullOrBlank() || x.optString("specialization").contains(q["specialization"]!!, true)) &&
                x.optDouble("rating", 0.0) >= (q["min_rating"]?.toDoubleOrNull() ?: 0.0) &&
                x.optInt("level", 1) >= (q["min_level"]?.toIntOrNull() ?: 1) &&
                (range.isBlank() || if (range.endsWith("+")) price >= (range.dropLast(1).toIntOrNull() ?: 0)
                    else price in (range.substringBefore('-').toIntOrNull() ?: 0)..(range.substringAfter('-').toIntOrNull() ?: Int.MAX_VALUE)) &&
                (myGender.isBlank() || when (q["gender_mode"]) {
                    "my" -> u.gender == myGender
                    "opposite" -> u.gender.isNotBlank() && u.gender != myGender
                    else -> true
                }) &&
                (q["instant"] != "1" || x.optString("instant_status") == "available") &&
                (search.isBlank() || listOf(u.name, u.handle, x.optString("specialization")).any { it.contains(search, true) })
        }.sortedBy { it.id }.drop(offset).take(limit).map { u ->
            val x = u.extra
            obj("id" to u.id, "display_name" to u.name, "handle" to u.handle, "profile_pic" to u.avatar,
                "specialization" to x.optString("specialization"), "avg_rating_public" to x.optDouble("rating", 0.0),
                "rating_count" to x.optInt("rating_count"), "years_experience" to x.optString("years_experience"),
                "qualification" to x.optString("qualification"), "completed_sessions" to x.optInt("completed_sessions"),
                "instant_status" to x.optString("instant_status"), "verification_status" to x.optString("verification_status"),
                "is_trainee" to true, "role_label" to "متدرب",
                "level" to obj("l" to x.optInt("level", 1), "price_egp" to x.optInt("price_egp")),
                "trust_score" to x.optInt("trust_score"), "badges" to (x.optJSONArray("badges") ?: JSONArray()),
                "short_bio" to x.optString("short_bio"), "country" to x.optString("country"),
                "clinic_address" to x.optString("clinic_address"))
        }
    }
    return success("data" to JSONArray(rows))
}

// Both under the store's lock.
private fun BackendServer.draftOf(userId: Int): JSONObject? = store.table("trainee_drafts").firstOrNull { it.optInt("user_id") == userId }
private fun BackendServer.applicationOf(userId: Int): JSONObject? =
    store.table("trainee_applications").firstOrNull { it.optInt("user_id") == userId }

fun BackendServer.admissionStatus(c: Call): MockResponse {
    val userId = c.userId ?: return json(obj("success" to false, "code" to 401))
    return store.tx {
        val app = applicationOf(userId)
        val draft = draftOf(userId)
        json(obj("success" to true, "data" to obj(
            "state" to (app?.optString("state") ?: if (draft != null) "draft" else "none"),
            "application_request_id" to (app?.optInt("id") ?: 0),
            "version" to (draft?.optInt("version") ?: 0))))
    }
}

// The draft as the app reads it: version, step, and each step's fields under "stepN".
fun BackendServer.loadDraft(c: Call): MockResponse {
    val userId = c.userId ?: return json(obj("success" to false, "error" to obj("code" to "AUTH_REQUIRED")))
    return store.tx {
        val d = draftOf(userId)
        val data = JSONObject(d?.optJSONObject("data")?.toString() ?: "{}")
            .put("version", d?.optInt("version") ?: 0).put("step", d?.optInt("step") ?: 1)
            .put("updated_at", d?.optString("updated_at") ?: JSONObject.NULL)
        json(obj("success" to true, "data" to data))
    }
}

// Saves only when expected_version is the stored one, so an older copy can't overwrite a newer.
fun BackendServer.saveDraft(c: Call): MockResponse {
    val userId = c.userId ?: return authRequired()
    if (!c.csrfOk()) return error("CSRF", "Invalid CSRF token.", 403)
    val b = c.body()
    return store.tx {
        if (applicationOf(userId) != null) return@tx error("ALREADY_SUBMITTED", ALREADY_SUBMITTED, 409)
        val d = draftOf(userId) ?: store.insert("trainee_drafts",
            obj("user_id" to userId, "version" to 0, "step" to 1, "data" to JSONObject()))
        if (b.optInt("expected_version", -1) != d.optInt("version")) return@tx error("VERSION_CONFLICT", STALE_DRAFT, 409)
        val data = d.getJSONObject("data")
        val incoming = b.optJSONObject("data") ?: JSONObject()
        for (k in incoming.keys()) {
            val v = incoming.get(k)
            val old = data.optJSONObject(k)
            if (v is JSONObject && old != null) for (f in v.keys()) old.put(f, v.get(f)) else data.put(k, v)
        }
        d.put("version", d.optInt("version") + 1).put("step", b.optInt("step", 1)).put("updated_at", now())
        json(obj("success" to true, "data" to obj("version" to d.optInt("version"))))
    }
}

private fun fieldError(key: String, value: String): String? = when {
    value.isBlank() -> if (key in requiredFields) REQUIRED else null
    key == "phone" && !value.trim().matches(Regex("\\+?[0-9]{8,15}")) -> BAD_PHONE
    key == "graduation_year" && value.trim().toIntOrNull() !in 1950..java.time.Year.now().value -> BAD_YEAR
    else -> null
}

// Checks one step's fields; the valid ones are kept on the user.
fun BackendServer.saveApplicationStep(c: Call): MockResponse {
    val userId = c.userId ?: return authRequired()
    if (!c.csrfOk()) return error("CSRF", "Invalid CSRF token.", 403)
    val b = c.body()
    val errors = JSONObject()
    for (k in b.keys()) if (k != "step") fieldError(k, b.optString(k))?.let { errors.put(k, it) }
    if (errors.length() > 0) return json(obj("status" to "error", "errors" to errors), 422)
    store.tx {
        val u = store.user(userId)!!
        val saved = u.extra.optJSONObject("trainee_application") ?: JSONObject().also { u.extra.put("trainee_application", it) }
        for (k in b.keys()) if (k != "step") saved.put(k, b.get(k))
    }
    return success()
}

// One application a user; the same idempotency key again answers with the first result.
fun BackendServer.submitApplication(c: Call): MockResponse {
    val userId = c.userId ?: return authRequired()
    if (!c.csrfOk()) return error("CSRF", "Invalid CSRF token.", 403)
    val b = c.body()
    val key = b.optString("idempotency_key")
    return store.tx {
        applicationOf(userId)?.let { app ->
            return@tx if (app.optString("idempotency_key") == key) json(obj("success" to true, "data" to obj("application_request_id" to app.optInt("id"))))
            else error("ALREADY_SUBMITTED", ALREADY_SUBMITTED, 409)
        }
        val d = draftOf(userId)
        if (d == null || b.optInt("expected_draft_version", -1) != d.optInt("version")) return@tx error("VERSION_CONFLICT", STALE_DRAFT, 409)
        val fields = JSONObject()
        val data = d.getJSONObject("data")
        for (s in data.keys()) data.optJSONObject(s)?.let { step -> for (f in step.keys()) fields.put(f, step.get(f)) }
        if (requiredFields.any { fields.optString(it).isBlank() }) return@tx error("INCOMPLETE", INCOMPLETE, 422)
        val app = store.insert("trainee_applications", obj("user_id" to userId, "idempotency_key" to key, "state" to "submitted",
            "draft_version" to d.optInt("version"), "data" to fields, "created_at" to now()))
        json(obj("success" to true, "data" to obj("application_request_id" to app.optInt("id"))))
    }
}

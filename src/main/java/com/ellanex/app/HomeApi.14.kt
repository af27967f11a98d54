package com.ellanex.app

import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

object HomeApi {

    suspend fun specialistPosts(handle: String, limit: Int): List<SpecialistPost> {
        // An empty handle returns an empty list without a request.
        if (handle.isEmpty()) return emptyList()
        val json = try {
            get("/app/Api/get_specialist_posts.php?handle=${java.net.URLEncoder.encode(handle, "UTF-8")}&limit=$limit")
        } catch (e: Exception) { return emptyList() }
        return try {
            if (json.optStr("status") != "success") return emptyList()
            val arr = json.optJSONArray("posts") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                SpecialistPost(
                    p.optInt("id"),
                    p.optStr("user_name").ifEmpty { "مجهول" },
                    p.optStr("user_pic"),
                    p.optInt("is_anonymous", 0) == 1,
                    p.optStr("category_label").ifEmpty { "عام" },
                    p.optStr("content"),
                    p.optStr("image"),
                    p.optStr("audio"),
                    p.optInt("likes_count", 0),
                    p.optInt("comments_count", 0),
                    p.optStr("time_text")
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    suspend fun specialistReviews(specId: String): List<SpecialistReview> {
        val json = try {
            get("/api/get_reviews.php?specialist_id=${java.net.URLEncoder.encode(specId, "UTF-8")}")
        } catch (e: Exception) { return emptyList() }
        return try {
            if (json.optStr("status") != "success") return emptyList()
            val arr = json.optJSONArray("data") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val r = arr.optJSONObject(i) ?: return@mapNotNull null
                SpecialistReview(
                    r.optDouble("rating", 0.0),
                    r.optStr("comment"),
                    r.optStr("created_at"),
                    r.optStr("user_name"),
                    r.optStr("user_pic")
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    // أي حجز بحالة selected/pending/confirmed/completed يجعل اليوم محجوزاً
    suspend fun specialistTakenDays(specialistId: String, month: String): Set<String> {
        val json = try {
            get("/api/get_bookings.php?specialist=${java.net.URLEncoder.encode(specialistId, "UTF-8")}" +
                    "&month=${java.net.URLEncoder.encode(month, "UTF-8")}")
        } catch (e: Exception) { return emptySet() }
        return try {
            if (json.optStr("status") == "not_logged_in") return emptySet()
            if (json.optStr("status") != "success") return emptySet()
            // The server may send the list under "bookings" or "data". Neither one yields an empty
            // set.
            val arr = json.optJSONArray("bookings") ?: json.optJSONArray("data") ?: return emptySet()
            val days = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val st = b.optStr("status")
                if (st in listOf("selected", "pending", "confirmed", "completed")) {
                    // This keeps only the first 10 characters of the date. A value with a trailing
                    // time still counts, while anything shorter than 10 characters is ignored.
                    val d = b.optStr("date").take(10)
                    if (d.length == 10) days.add(d)
                }
            }
            days
        } catch (e: Exception) { emptySet() }
    }

    // ── طلب التسجيل كمتدرب ──

    private suspend fun postJson(
        path: String,
        body: JSONObject,
        contentType: String? = null
    ): JSONObject = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // Keeps the blocking post off the caller's thread.
        postJsonOnIo(path, contentType, body)
    }

    suspend fun traineeAdmissionStatus(): TraineeStatus? {
        val json = try {
            get("/api/trainee_admission_status.php")
        } catch (e: Exception) { return null }
        return try {
            if (!json.optBoolean("success")) return null
            val data = json.optJSONObject("data") ?: return null
            TraineeStatus(
                data.optString("state"),
                data.optInt("application_request_id", data.optInt("request_id")),
                data.optInt("version")
            )
        } catch (e: Exception) { null }
    }

    suspend fun traineeDraftLoad(): TraineeDraft {
        // Unlike the other loaders, network and parse failures here are not caught and reach the
        // caller.
        val json = get("/api/trainee_admission_draft.php")
        val draft = json.optJSONObject("data") ?: JSONObject()
        // تسطيح الكائنات المتداخلة إلى مفاتيح مفصولة بنقاط
        val fields = mutableMapOf<String, String>()
        fun pull(obj: JSONObject, prefix: String) {
            for (key in obj.keys()) {
                val v = obj.opt(key)
                // Nested objects recurse with a growing dotted prefix. JSON nulls are skipped, and
                // arrays are stored as their JSON text.
                if (v is JSONObject) pull(v, "$prefix$key.")
                else if (v != null && v !== JSONObject.NULL) fields[prefix + key] = v.toString()
            }
        }
        pull(draft, "")
        // The draft's metadata keys are dropped before prefix stripping, so a nested
        // "stepN.version" survives as "version". Only top-level keys are removed.
        for (k in listOf("version", "step", "updated_at", "owner_user_id", "application_type", "application_request_id")) fields.remove(k)
        // Keys under a "stepN." group lose that prefix, so "step2.name" becomes "name". If two
        // steps share a field name, only one value is kept.
        val flat = fields.mapKeys { (k, _) ->
            if (k.matches(Regex("step\\d+\\..+"))) k.substringAfter(".") else k
        }
        return TraineeDraft(
            draft.optInt("version"),
            draft.optInt("step", 1).coerceIn(1, 6),
            flat
        )
    }

}

package com.ellanex.app

// The session-expiry exception and the suspend calls that cancel a booking, log out, look up
// a price, and fetch specialist details and profiles. Members used here but declared
// elsewhere in the object:
// private fun JSONObject.optStr(key: String): String
// private fun JSONArray.optStr(index: Int): String
// suspend fun get(path: String): JSONObject
// private fun clearChatMemory()
// suspend fun specialistPrice(handle: String, extra: String? = null): Triple (first = price)
// suspend fun csrf(): String
// private suspend fun postForm(path: String, params: Map<String, String>, headers: Map<String, String>): JSONObject
// data class SpecialistDetails
object HomeApi {

    /** Specialist's USD price by handle (cached). */
    private val priceCache = java.util.concurrent.ConcurrentHashMap<String, Double>()

    /** The session expired; constructing it notifies SessionEvents. */
    class AuthRequired : Exception("session_expired") {
        // This fires on construction, so creating an instance notifies SessionEvents even if it is
        // never thrown.
        init {
            SessionEvents.notifyExpired()
        }
    }

    suspend fun cancelBooking(date: String, hour: Int, specialistId: Int): Pair<Boolean, String> {
        if (date.isEmpty() || hour < 0 || specialistId <= 0) return false to "بيانات الحجز ناقصة"
        return try {
            val csrf = csrf()
            val p = mapOf("date" to date, "hour" to hour.toString(), "specialist_id" to specialistId.toString())
            val res = postForm("/api/cancel_booking.php", p, mapOf("X-CSRF-Token" to csrf))
            val ok = res.optStr("status") == "success"
            val msg = res.optStr("message")
            ok to (msg.ifEmpty { "تم الإلغاء" })
        } catch (e: AuthRequired) {
            // AuthRequired is itself an Exception, so it must be caught first and rethrown, or the
            // general catch below would turn an expired session into a plain false result.
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل الإلغاء")
        }
    }

    suspend fun logout() {
        // Any failure here, including AuthRequired, is ignored so local chat memory is still
        // cleared.
        try { get("/logout.php") } catch (e: Exception) {}
        clearChatMemory()
    }

    suspend fun priceUsd(input: String): Double {
        val k = input.trim()
        if (k.isEmpty()) return 0.0
        // Keys are trimmed, so " abc" and "abc" share one entry.
        priceCache[k]?.let { return it }
        val p = specialistPrice(k).first
        // Only positive prices are cached, so a zero or failed lookup is retried on the next call.
        if (p > 0) priceCache[k] = p
        return p
    }

    /** Specialist details from a handle or numeric id. */
    suspend fun specialistDetails(handleOrId: String): SpecialistDetails? {
        return try {
            val q = handleOrId.trim()
            // The isNotEmpty check keeps an empty string off the id path, because all() is true on
            // empty input.
            val path = if (q.all { it.isDigit() } && q.isNotEmpty())
                "/api/get_specialist_details.php?id=" + java.net.URLEncoder.encode(q, "UTF-8")
            else
                "/api/get_specialist_details.php?handle=" + java.net.URLEncoder.encode(q, "UTF-8")
            val json = get(path)
            // Any exception, including AuthRequired, yields null here rather than propagating.
            val sp = json.optJSONObject("specialist") ?: return null
            SpecialistDetails(
                id = sp.optStr("id"), name = sp.optStr("name"),
                nameAr = sp.optStr("name_ar"), role = sp.optStr("role"),
                handle = sp.optStr("handle"), profilePic = sp.optStr("profile_pic"),
                coverPhoto = sp.optStr("cover_photo"), bio = sp.optStr("bio"),
                verificationStatus = sp.optStr("verification_status"),
                roleLabel = sp.optStr("role_label"),
                isTrainee = sp.optBoolean("is_trainee", false),
            )
        } catch (e: Exception) { null }
    }

    /** Specialist profile (specialist_profile.php) -> presentation details. */
    suspend fun specialistProfile(handleOrSlug: String): SpecialistDetails? {
        val key = handleOrSlug.trim()
        if (key.isEmpty()) return null
        try {
            val p = get("/app/Api/specialist_profile.php?handle=" + java.net.URLEncoder.encode(key, "UTF-8"))
            // A response without a "status" field counts as success; only an explicit "error"
            // skips this block.
            if (p.optStr("status") != "error") {
                val langs = p.optJSONArray("languages")?.let { a ->
                    (0 until a.length()).map { a.optStr(it) }.filter { it.isNotEmpty() }
                } ?: emptyList()
                val specs = p.optJSONArray("specializations")?.let { a ->
                    (0 until a.length()).map { a.optStr(it) }.filter { it.isNotEmpty() }
                } ?: emptyList()
                return SpecialistDetails(
                    id = p.optStr("id"), name = p.optStr("name"), nameAr = p.optStr("name_ar"),
                    role = p.optStr("role"), handle = p.optStr("handle").ifEmpty { key },
                    profilePic = p.optStr("profile_pic"), coverPhoto = p.optStr("cover_photo"),
                    bio = p.optStr("bio"),
                    verificationStatus = if (p.optBoolean("is_verified", false)) "approved" else "",
                    roleLabel = p.optStr("title").ifEmpty { p.optStr("role_label") },
                    isTrainee = p.optBoolean("is_trainee", false),
                    languages = langs,
                    qualification = p.optStr("qualification"), experience = p.optStr("experience"),
                    specialtyAr = p.optStr("specialty"),
                    specializations = specs,
                    rating = p.optDouble("rating", 0.0), ratingCount = p.optInt("rating_count", 0),
                    ratingScaleMax = p.optInt("rating_scale_max", 5),
                    sessionCount = p.optInt("sessions", 0), trustScore = p.optInt("trust_score", 0),
                    level = p.optInt("level", 0),
                    availability = p.optStr("availability"),
                    publicUrl = p.optStr("url"),
                )
            }
        } catch (e: Exception) { /* fall through to the specialistDetails lookup */ }
        // Reached on an "error" status or any exception, retrying the same key against the details
        // endpoint.
        return specialistDetails(key)
    }
}

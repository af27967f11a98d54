package com.ellanex.app

object HomeApi {

    @Volatile
    private var csrfToken: String? = null

    /** انتهاء الجلسة: يُبلغ SessionEvents عند الإنشاء. */
    class AuthRequired : Exception("session_expired") {
        /**
         * Constructing this exception notifies SessionEvents, so every throw site reports the
         * expiry without an explicit call.
         */
        init { SessionEvents.notifyExpired() }
    }


    /** رفع صورة البروفايل أو الغلاف. multipart مع CSRF. API يتوقع profile_pic أو cover_photo كحقل ملف. */
    suspend fun uploadProfileImage(bytes: ByteArray, filename: String, mime: String, isCover: Boolean): Pair<Boolean, String> {
        return try {
            val token = csrf()
            // Any failure loading the profile is ignored; the username and email then fall back to
            // defaults.
            val profile = try { fetchEnhancedProfile() } catch (e: Exception) { null }
            // An empty handle falls back to the profile name; a missing handle uses the default.
            val username = profile?.handle?.let { it.ifEmpty { profile.name } } ?: "demo_user"
            val email = profile?.email?.takeIf { it.isNotEmpty() } ?: "+200000000000@phone.example"
            val fieldName = if (isCover) "cover_photo" else "profile_pic"
            val r = postMultipart("/api/update_profile.php", mapOf("username" to username, "email" to email), Triple(fieldName, bytes, Pair(filename, mime)), mapOf("X-CSRF-Token" to token))
            // Either signal counts as expiry; "code" defaults to 200 when absent. The token is
            // cleared before throwing so it is not reused.
            if (optStr(r, "status") == "session_expired" || r.optInt("code", 200) == 401) { csrfToken = null; throw AuthRequired() }
            val success = optStr(r, "status") == "success"
            val url = if (isCover) optStr(r, "cover_photo_url") else optStr(r, "profile_pic_url")
            val msg = optStr(r, "message").ifEmpty { if (success) "تم رفع الصورة بنجاح" else "فشل رفع الصورة" }
            // On success the URL is returned if present, otherwise the message.
            success to (if (success && url.isNotEmpty()) url else msg)
        } catch (e: AuthRequired) {
            // Rethrown so the generic catch below cannot turn an expired session into a plain
            // (false, message) result.
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل رفع الصورة")
        }
    }

    /** رفع صورة عبر Uri (يقرأ البايتات على IO). */
    suspend fun uploadProfileImage(context: android.content.Context, uri: android.net.Uri, isCover: Boolean = false): Pair<Boolean, String> {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val resolver = context.contentResolver
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext false to "فشل رفع الصورة"
            val mime = resolver.getType(uri) ?: "image/jpeg"
            val filename = uri.lastPathSegment ?: "image.jpg"
            uploadProfileImage(bytes, filename, mime, isCover)
        }
    }

    /** حذف الحساب. طلب POST يحتاج CSRF. */
    suspend fun deleteAccount(): Pair<Boolean, String> {
        return try {
            val token = csrf()
            val r = postForm("/api/delete_account.php", emptyMap(), mapOf("X-CSRF-Token" to token))
            if (optStr(r, "status") == "session_expired" || r.optInt("code", 200) == 401) { csrfToken = null; throw AuthRequired() }
            val success = optStr(r, "status") == "success"
            val msg = optStr(r, "message").ifEmpty { if (success) "تم حذف الحساب بنجاح" else "فشل حذف الحساب" }
            success to msg
        } catch (e: AuthRequired) {
            throw e
        } catch (e: Exception) {
            false to (e.message ?: "فشل حذف الحساب")
        }
    }

    /** حجوزاتي (للعميل). mode=client. */
    suspend fun myBookings(): List<Booking> {
        return try {
            val json = get("/api/get_bookings.php?mode=client")
            // A non-success status yields an empty list, indistinguishable from having no
            // bookings.
            if (optStr(json, "status") != "success") return emptyList()
            val arr = json.optJSONArray("bookings") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Prefers booking_hour, then hour, then -1 when neither exists.
                Booking(o.optInt("id"), optStr(o, "date"), o.optInt("booking_hour", o.optInt("hour", -1)), optStr(o, "status"), optStr(o, "user_name"), optStr(o, "user_avatar"), o.optInt("specialist_id"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

}

package com.ellanex.app

import android.content.Context
import android.net.Uri

/** يقرأ الصورة من URI ويرفعها. isCover: true = صورة الغلاف، false = الصورة الشخصية. يرجع (نجاح، رسالة). */
suspend fun uploadProfileImageFromUri(context: Context, uri: Uri, isCover: Boolean): Pair<Boolean, String> {
    return try {
        val contentResolver = context.contentResolver
        val mime = contentResolver.getType(uri) ?: "image/jpeg"
        // The whole image is read into memory. A null stream returns failure without uploading.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return false to "تعذر قراءة الصورة المحددة"
        val name = if (isCover) "cover.jpg" else "avatar.jpg"
        HomeApi.uploadProfileImage(bytes, name, mime, isCover)
    } catch (e: Exception) {
        // Upload exceptions also become false with their message.
        false to (e.message ?: "تعذر قراءة ملف الصورة")
    }
}

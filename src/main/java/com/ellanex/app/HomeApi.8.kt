package com.ellanex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max

object HomeApi {
    /**
     * Constructing this exception fires SessionEvents.notifyExpired() at once, even if it is never
     * thrown, so create it only when the session really has expired.
     */
    class AuthRequired : Exception("session_expired") {
        init { SessionEvents.notifyExpired() }
    }

    @Volatile private var csrfToken: String? = null

    suspend fun saveNativePushToken(
        pushToken: String,
        platform: String
    ): Pair<Boolean, String> {
        if (pushToken.isBlank()) {
            return false to "empty_token"
        }
        return try {
            val response = postForm(
                "/api/ajax_save_native_push_token.php",
                mapOf(
                    "push_token" to pushToken,
                    "platform" to platform,
                    "csrf_token" to csrf()
                )
            )
            // The server may report success through either "status" or "success".
            val ok = response.optStr("status") == "ok" || response.optBoolean("success", false)
            ok to response.optStr("message")
        } catch (e: Exception) {
            false to (e.message ?: "فشل حفظ التوكن")
        }
    }

    // ─── Voice upload ───────────────────────────────────────────────────────────
    suspend fun sendVoiceMessage(
        convId: Int,
        file: File,
        replyToMessageId: Int = 0,
        onProgress: (Int) -> Unit = {}
    ): ChatSendResult {
        if (convId <= 0 || !file.exists() || file.length() == 0L || file.length() > 10 * 1024 * 1024) {
            return ChatSendResult(false, message = "invalid_voice")
        }
        return withContext(Dispatchers.IO) {
            sendVoiceMessageWork(file, convId, replyToMessageId, onProgress)
        }
    }

    // ─── Image compression (downscale to at most 1600px, re-encode as JPEG) ─────
    private fun compressImageIfNeeded(file: File): File {
        val mimeTypesToCompress = setOf("png", "jpg", "jpeg")
        val ext = file.extension.lowercase()
        if (ext !in mimeTypesToCompress || !file.exists()) return file

        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            val longest = max(options.outWidth, options.outHeight)
            val maxDim = 1600

            // A failed bounds decode leaves the size at 0 or below, so the original file is sent
            // unchanged.
            if (longest <= maxDim || longest <= 0) return file

            var sampleSize = 1
            // Doubles the sample size while the halved edge still reaches maxDim, so the decode
            // stays at least maxDim. For example, 5000px gives sampleSize 2 and a 2500px decode.
            while (longest / (sampleSize * 2) >= maxDim) sampleSize *= 2

            val bitmap = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sampleSize }
            ) ?: return file

            // The final resize brings the longest edge to exactly maxDim. For example, 2500px
            // gives a scale of 0.64 and a 1600px result.
            val scale = maxDim.toFloat() / max(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else bitmap

            val compressed = File.createTempFile(
                "ellanex_img_",
                ".jpg",
                AppContextHolder.get().cacheDir
            )
            compressed.outputStream().use { os ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, os)
            }
            // When no scaling happened, scaled and bitmap are the same object, so it is recycled
            // only once.
            if (scaled !== bitmap) bitmap.recycle()
            scaled.recycle()
            compressed
        } catch (e: Throwable) {
            file
        }
    }

    // ─── Send file/photo ────────────────────────────────────────────────────────
    suspend fun sendChatFileMessage(
        convId: Int,
        file: File,
        replyToMessageId: Int = 0,
        onProgress: (Int) -> Unit = {}
    ): ChatSendResult {
        var actualFile: File = file
        var isTempFile = false

        val compressed = compressImageIfNeeded(file)
        // Compares identity because only a new File object means a temp copy was made.
        if (compressed !== file) {
            actualFile = compressed
            isTempFile = true
        }

        val allowedExts = setOf(
            "pdf",
            "doc",
            "docx",
            "xls",
            "xlsx",
            "ppt",
            "pptx",
            "txt",
            "csv",
            "png",
            "jpg",
            "jpeg",
            "gif",
            "zip",
            "rar",
            "7z"
        )
        val ext = actualFile.extension.lowercase()

        // Checks run after compression, so a compressed image is judged by its .jpg temp file and
        // its smaller size against the 15 MiB limit.
        if (convId <= 0 || ext !in allowedExts || !actualFile.exists() || actualFile.length() <= 0L ||
            actualFile.length() > 15 * 1024 * 1024
        ) {
            return ChatSendResult(false, message = "invalid_file_format_or_size")
        }

        return withContext(Dispatchers.IO) {
            sendChatFileMessageWork(actualFile, isTempFile, convId, replyToMessageId, ext, onProgress)
        }
    }

    suspend fun chatAction(action: String, messageId: Int, emoji: String? = null): ChatActionResult {
        if (messageId <= 0) return ChatActionResult(false)
        return try {
            val body = JSONObject().put("action", action).put("message_id", messageId)
            if (emoji != null) body.put("emoji", emoji)
            val res = postChatJson(body)
            ChatActionResult(
                res.optStr("status") == "ok",
                unauthorized = res.optInt("_http") == 401
            )
        } catch (e: AuthRequired) {
            ChatActionResult(false, unauthorized = true)
        } catch (e: Exception) {
            ChatActionResult(false)
        }
    }

    // Retries once with a fresh token when the server rejects the cached CSRF token.
    private suspend fun postChatJson(body: JSONObject): JSONObject {
        val res = postJson("/api/v2/chat.php", body, csrf())
        // Retries only once. A second 403 is returned to the caller as it is.
        if (res.optInt("_http") == 403 && res.optStr("message") == "Invalid CSRF token.") {
            csrfToken = null
            return postJson("/api/v2/chat.php", body, csrf())
        }
        return res
    }

    // ─── Send directly to a user; returns the conversation id or 0 ─────────────

    suspend fun sendChatDirect(otherUserId: Int, text: String): Int {
        if (otherUserId <= 0 || text.isBlank()) return 0
        return try {
            val res = postChatJson(
                JSONObject().put("targetUserId", otherUserId).put("text", text.trim()).put("action", "send")
            )
            if (res.optStr("status") == "ok") res.optInt("conversation_id", 0) else 0
        } catch (e: Exception) { 0 }
    }

}

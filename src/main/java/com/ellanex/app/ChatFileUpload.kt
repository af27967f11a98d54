/*
 * Uploads a chat file through HomeApi.sendChatFileMessage and feeds its progress callback into
 * shared Compose state. It then acts on the result: success bumps tick and clears the reply
 * target, an expired session calls onNeedLogin, and any other result sets sendErr. The finally
 * block resets the upload state and deletes the file whatever the outcome.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Job

/**
 * يرفع ملف الدردشة مع تتبّع نسبة التقدّم، ثم يعيد ضبط حالة الإرسال ويحذف الملف
 * في كل الأحوال (نجاح، فشل، أو استثناء).
 */
internal suspend fun uploadChatFile(
    convId: Int,
    file: File,
    replyToId: Int,
    onNeedLogin: () -> Unit,
    sending: MutableState<Boolean>,
    uploadProgress: MutableState<Int?>,
    tick: MutableState<Int>,
    replyingTo: MutableState<HomeApi.ChatMessage?>,
    sendErr: MutableState<String?>,
    activeUploadJob: MutableState<Job?>,
) {
    sending.value = true
    // Progress is 0 during an active upload and null when idle.
    uploadProgress.value = 0
    try {
        val res = HomeApi.sendChatFileMessage(convId, file, replyToId) { p ->
            uploadProgress.value = p
        }
        when {
            res.ok -> {
                tick.value++
                replyingTo.value = null
            }
            res.expired -> onNeedLogin()
            else -> {
                val detail = res.message.takeIf { it.isNotBlank() }
                // A blank server message falls back to the size-limit note.
                sendErr.value = "تعذر رفع الملف" + (detail?.let { " — $it" } ?: " (الحد 15 ميجابايت)")
            }
        }
    } finally {
        activeUploadJob.value = null
        uploadProgress.value = null
        sending.value = false
        file.delete()
    }
}

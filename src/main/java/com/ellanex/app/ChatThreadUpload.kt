/*
 * Uploads a recorded voice file to a conversation and reports progress through uploadProgress,
 * which goes from 0 through the upload callback's values and back to null at the end. Success
 * bumps tick and clears the reply target, an expired session calls onNeedLogin, and other failures
 * set sendErr. The finally block clears activeUploadJob, progress and sending and deletes the
 * file, whether the upload succeeds, fails or throws.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Job

suspend fun uploadChatThreadVoice(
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
    uploadProgress.value = 0
    try {
        val result = HomeApi.sendVoiceMessage(
            convId, file, replyToId,
        ) { uploadProgress.value = it }
        if (result.ok) {
            tick.value += 1
            replyingTo.value = null
        } else if (result.expired) {
            onNeedLogin()
        } else {
            // A result message of "timeout" gives the suffix " — timeout", while a null or blank
            // message falls back to the fixed retry suffix.
            val suffix = result.message?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: " — حاول مجددًا"
            sendErr.value = "تعذر إرسال التسجيل$suffix"
        }
    } finally {
        activeUploadJob.value = null
        uploadProgress.value = null
        sending.value = false
        file.delete()
    }
}

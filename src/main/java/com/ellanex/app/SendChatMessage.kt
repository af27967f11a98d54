/*
 * Posts a message with the sending flag raised for the whole call, and clears the saved failed
 * draft only on success.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun sendChatMessage(
    convId: Int,
    body: String,
    onNeedLogin: () -> Unit,
    sending: MutableState<Boolean>,
    failedDraft: MutableState<String?>,
    sendErr: MutableState<String>,
) {
    sending.value = true
    try {
        val res = HomeApi.sendChatMessage(convId, body, 0)
        if (res.ok) {
            // Success → clear the saved failed draft.
            failedDraft.value = null
        } else {
            // An expired session triggers login instead of an error text.
            if (res.expired) onNeedLogin()
            else sendErr.value = "تعذر الإرسال — راجع اتصالك وحاول مجددًا"
        }
    } finally {
        sending.value = false
    }
}

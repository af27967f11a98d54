/*
 * Sends a catalog tool as a chat message and keeps sending true while it runs; success bumps tick
 * and plays send feedback, and failure sets sendErr.
 */
package com.ellanex.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendChatTool(
    convId: Int,
    tool: HomeApi.CatalogTool,
    context: Context,
    sending: MutableState<Boolean>,
    tick: MutableState<Int>,
    sendErr: MutableState<String?>,
) {
    sending.value = true
    try {
        val ok = HomeApi.sendChatToolMessage(convId, tool)
        if (ok) {
            tick.value++
            WChatFeedback.send(context)
        } else {
            sendErr.value = "تعذر إرسال الأداة — راجع اتصالك وحاول مجددًا"
        }
    } finally {
        // Reset in finally so a thrown error still clears sending.
        sending.value = false
    }
}

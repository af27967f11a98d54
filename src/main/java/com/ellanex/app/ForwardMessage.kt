/*
 * Forwards a message to a conversation and reports the outcome through the two states.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun forwardMessage(
    conversation: HomeApi.Conversation,
    message: HomeApi.ChatMessage,
    forwardingMessage: MutableState<HomeApi.ChatMessage?>,
    sendErr: MutableState<String?>,
) {
    val (ok, msg) = HomeApi.forwardChatMessage(conversation.id, message.id)
    when {
        // Success clears the pending forward; otherwise a non-empty server message replaces the
        // default error.
        ok -> forwardingMessage.value = null
        else -> sendErr.value = msg.ifEmpty { "تعذر تحويل الرسالة" }
    }
}

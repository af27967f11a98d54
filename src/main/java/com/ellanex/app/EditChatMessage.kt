/*
 * Saves an edited message on the server; on success it patches the local list, caches it and ends
 * edit mode, otherwise it reports an error.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun editChatMessage(
    convId: Int,
    msgId: Int,
    newText: String,
    messages: MutableState<List<HomeApi.ChatMessage>>,
    editingMessage: MutableState<HomeApi.ChatMessage?>,
    sendErr: MutableState<String>,
) {
    val (ok, err) = HomeApi.editChatMessage(convId, msgId, newText)
    if (ok) {
        messages.value = messages.value.map {
            if (it.id == msgId) {
                it.copy(text = newText, isEdited = true)
            } else it
        }
        HomeApi.rememberConversationMessages(convId, messages.value)
        editingMessage.value = null
    } else {
        // An empty server error falls back to a fixed message.
        sendErr.value = err.ifEmpty { "تعذر تعديل الرسالة" }
    }
}

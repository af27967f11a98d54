/*
 * Flips a message's pin on the server and routes the reply into the caller's state.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun togglePinned(
    message: HomeApi.ChatMessage,
    onNeedLogin: () -> Unit,
    tick: MutableState<Int>,
    sendErr: MutableState<String>,
) {
    // The action follows the local pinned flag, so a pinned message sends unpin_message.
    val action = if (message.pinned) "unpin_message" else "pin_message"
    val r = HomeApi.chatAction(action, message.id)
    when {
        r.expired -> onNeedLogin()
        r.ok -> tick.value = tick.value + 1
        else -> sendErr.value = "تعذر تحديث التثبيت"
    }
}

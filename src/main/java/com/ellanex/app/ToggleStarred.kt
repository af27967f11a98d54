/*
 * Flips a message's star on the server and routes the reply into the caller's state.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun toggleStarred(
    message: HomeApi.ChatMessage,
    onNeedLogin: () -> Unit,
    tick: MutableState<Int>,
    sendErr: MutableState<String>,
) {
    // A message whose starred flag is false sends star_message, and an expired reply goes to
    // onNeedLogin before ok is checked.
    val action = if (message.starred) "unstar_message" else "star_message"
    val r = HomeApi.chatAction(action, message.id)
    when {
        r.expired -> onNeedLogin()
        r.ok -> tick.value = tick.value + 1
        else -> sendErr.value = "تعذر تحديث الرسالة"
    }
}

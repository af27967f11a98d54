/*
 * Deletes one message through chatAction and reports the result through the login callback, tick
 * or the error state.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun deleteChatMessage(message: HomeApi.ChatMessage, onNeedLogin: () -> Unit, tick: MutableState<Int>, sendErr: MutableState<String?>) {
    val r =
        HomeApi.chatAction("delete_message", message.id)

    // This is checked before ok, so an expired session leads to login and never sets the error
    // text.
    if (r.expired) {
        onNeedLogin();
        return
    }

    if (r.ok) tick.value = tick.value + 1 else sendErr.value = "تعذر حذف الرسالة"
}

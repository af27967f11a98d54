/*
 * Adds an emoji reaction to a message and routes the server reply into the caller's state.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun addReaction(
    message: HomeApi.ChatMessage,
    emoji: String,
    onNeedLogin: () -> Unit,
    tick: MutableState<Int>,
    sendErr: MutableState<String>,
) {
    val r = HomeApi.chatAction("add_reaction", message.id, emoji)
    when {
        r.expired -> onNeedLogin()
        // An expired session is handled before ok is checked, and success only bumps tick.
        r.ok -> tick.value = tick.value + 1
        else -> sendErr.value = "تعذر إضافة التفاعل"
    }
}

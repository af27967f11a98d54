/*
 * A click handler object launches an add_reaction call on the given coroutine scope, then reports
 * the result through the login callback or the tick counter.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reacts to a message with a heart unless selection mode is on. */
class HeartReactionClick(
    private val scopeSend: CoroutineScope,
    private val selectionMode: MutableState<Boolean>,
    private val message: HomeApi.ChatMessage,
    private val onNeedLogin: () -> Unit,
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) return
        scopeSend.launch { val result = HomeApi.chatAction("add_reaction", message.id, "❤");
            // An expired session calls onNeedLogin; a success bumps tick so observers of that
            // state can react; any other result changes nothing.
            if (result.expired) onNeedLogin() else if (result.ok) { tick.value = tick.value + 1 } }
    }
}

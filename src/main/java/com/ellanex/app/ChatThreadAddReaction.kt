/*
 * Builds a click handler that, outside selection mode, posts a fixed reaction for one message on
 * the send scope and turns the server reply into a login prompt or a refresh tick.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Quick-react with the default heart; bumps the refresh tick once the server accepts it.

internal class ChatThreadAddReaction(
    private val scopeSend: CoroutineScope,
    private val selectionMode: MutableState<Boolean>,
    private val message: HomeApi.ChatMessage,
    private val onNeedLogin: () -> Unit,
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode.value) {
            scopeSend.launch {
                val r = HomeApi.chatAction("add_reaction", message.id, "\u2764")
                // A reply that is neither expired nor ok matches neither branch, so nothing is
                // shown.
                when {
                    r.expired -> onNeedLogin()
                    r.ok -> tick.value = tick.value + 1
                }
            }
        }
    }
}

/*
 * Builds a handler that takes an emoji and asks the server to remove it from one message on the
 * send scope, then maps the reply to a login prompt, a refresh tick or an error text.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Removes the given reaction from the message.

internal class ChatThreadRemoveReaction(
    private val scopeSend: CoroutineScope,
    private val message: HomeApi.ChatMessage,
    private val onNeedLogin: () -> Unit,
    private val tick: MutableState<Int>,
    private val sendErr: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scopeSend.launch {
            val r = HomeApi.chatAction("remove_reaction", message.id, emoji)
            // Expiry is tested before ok, so an expired session goes to login even if ok is set.
            when {
                r.expired -> onNeedLogin()
                r.ok -> tick.value = tick.value + 1
                else -> sendErr.value = "\u062a\u0639\u0630\u0631 \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u062a\u0641\u0627\u0639\u0644"
            }
        }
    }
}

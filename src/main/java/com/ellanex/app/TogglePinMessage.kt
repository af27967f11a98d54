/*
 * Sends unpin_message or pin_message, chosen by the message's current pinned flag.
 */
package com.ellanex.app

suspend fun togglePinMessage(message: HomeApi.ChatMessage) {
    val action = if (message.pinned) "unpin_message" else "pin_message"
    HomeApi.chatAction(action, message.id)
}

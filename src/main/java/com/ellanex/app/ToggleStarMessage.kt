/*
 * Sends unstar_message or star_message, chosen by the message's current starred flag.
 */
package com.ellanex.app

suspend fun toggleStarMessage(message: HomeApi.ChatMessage) {
    val action = if (message.starred) "unstar_message" else "star_message"
    HomeApi.chatAction(action, message.id)
}

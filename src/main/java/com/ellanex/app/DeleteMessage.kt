/*
 * Sends a delete_message chat action for the given message's id.
 */
package com.ellanex.app

suspend fun deleteMessage(message: HomeApi.ChatMessage) {
    HomeApi.chatAction("delete_message", message.id)
}

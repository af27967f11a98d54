/*
 * Keeps unsent messages of all conversations in one in-memory list, which is lost when the process
 * ends. Every method locks the object, and peekAll returns a copy for callers to iterate.
 */
package com.ellanex.app

// ============= CHAT OFFLINE QUEUE =============
// Messages waiting to be sent, kept in memory per conversation
object ChatOfflineQueue {
    data class QueuedMessage(val convId: Int, val text: String, val replyId: Int? = null, val timestamp: Long = System.currentTimeMillis())
    private val queue = mutableListOf<QueuedMessage>()

    @Synchronized
    fun enqueue(convId: Int, text: String, replyId: Int? = null) {
        if (text.isNotBlank()) {
            queue.add(QueuedMessage(convId, text, replyId))
        }
    }

    @Synchronized
    fun peekAll(): List<QueuedMessage> = queue.toList()

    @Synchronized
    fun remove(item: QueuedMessage) {
        // Matches by data-class equality, so of two identical entries with the same timestamp only
        // the first is removed.
        queue.remove(item)
    }

    @Synchronized
    fun clear(convId: Int) {
        queue.removeAll { it.convId == convId }
    }

    @Synchronized
    fun count(convId: Int): Int = queue.count { it.convId == convId }
}

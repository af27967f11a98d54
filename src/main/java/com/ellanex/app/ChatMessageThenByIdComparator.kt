/*
 * Wraps another message comparator and breaks its ties by ascending id, so two messages with equal
 * timestamps fall back to id order.
 */
package com.ellanex.app

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ChatMessageThenByIdComparator(private val previous: Comparator<HomeApi.ChatMessage>) : Comparator<HomeApi.ChatMessage> {
    override fun compare(a: HomeApi.ChatMessage, b: HomeApi.ChatMessage): Int {
        val previousCompare =
            previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}

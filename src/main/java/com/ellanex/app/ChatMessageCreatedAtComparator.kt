/*
 * Orders chat messages by ascending createdAtTs using compareValues; equal timestamps compare as
 * 0.
 */
package com.ellanex.app

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ChatMessageCreatedAtComparator : Comparator<HomeApi.ChatMessage> {
    override fun compare(a: HomeApi.ChatMessage, b: HomeApi.ChatMessage): Int = compareValues(a.createdAtTs, b.createdAtTs)
}

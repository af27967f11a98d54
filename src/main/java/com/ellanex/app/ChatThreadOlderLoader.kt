/*
 * Listens to a stream of near-top flags and, on a true one, fetches messages older than the oldest
 * positive id, merges them into the shared list, caches the result and keeps the same message on
 * screen. The MutableState objects are shared with the screen: isLoadingOlder blocks overlapping
 * fetches, and canLoadOlder turns paging off once a page adds nothing new.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector

// ─── Chat thread: older messages, loaded near the top ───────────────────────

class ChatThreadOlderLoader(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val convId: Int,
    private val canLoadOlder: MutableState<Boolean>,
    private val isLoadingOlder: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val messages: MutableState<List<HomeApi.ChatMessage>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(nearTop: Boolean) {
        if (!nearTop || !canLoadOlder.value || isLoadingOlder.value || loading.value || messages.value.isEmpty()) return
        // Only positive ids serve as the paging cursor; if there are none, nothing is requested.
        val oldestId = messages.value.mapNotNull { it.id.takeIf { id -> id > 0 } }.minOfOrNull { it } ?: return
        isLoadingOlder.value = true
        // The scroll anchor is read before the list grows, because item indices shift afterwards.
        val prevFirstIndex = listState.firstVisibleItemIndex
        val prevOffset = listState.firstVisibleItemScrollOffset
        try {
            val (older) = HomeApi.chatMessagesDetail(convId, oldestId)
            if (older.isEmpty()) {
                canLoadOlder.value = false
            } else {
                val known = messages.value.asSequence().map { it.id }.toHashSet()
                val unique = older.filter { it.id !in known }
                if (unique.isEmpty()) {
                    canLoadOlder.value = false
                } else {
                    val merged = (unique + messages.value)
                        .distinctBy { it.id }
                        .sortedWith(compareBy<HomeApi.ChatMessage> { it.createdAtTs }.thenBy { it.id })
                    val oldFirstId = messages.value.first().id
                    // With ids 10 and 11 plus older 8 and 9, the merged list is 8, 9, 10, 11, so
                    // old first id 10 sits at index 2 and addedCount is 2; a missing id gives -1,
                    // which is clamped to 0.
                    val addedCount = merged.indexOfFirst { it.id == oldFirstId }.coerceAtLeast(0)
                    messages.value = merged
                    HomeApi.rememberConversationMessages(convId, merged)
                    if (addedCount > 0) {
                        // Waits one frame so the new items are laid out before scrolling, then
                        // index 0 at offset 40 becomes index 2 at offset 40.
                        withFrameNanos { }
                        listState.scrollToItem(
                            index = prevFirstIndex + addedCount,
                            scrollOffset = prevOffset,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Keep current thread; user can retry by scrolling near top again.
        } finally {
            isLoadingOlder.value = false
        }
    }
}

package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Scrolls the list to a message and flash-highlights it.

internal class ChatThreadScrollToMessage(
    private val shownMessages: List<HomeApi.ChatMessage>,
    private val scopeSend: CoroutineScope,
    private val listState: LazyListState,
    private val highlightId: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(targetId: Int) {
        val idx = shownMessages.indexOfFirst { it.id == targetId }
        // An id not among the shown messages is ignored, with no scroll and no highlight.
        if (idx >= 0) {
            // The scroll runs in its own coroutine, so the highlight is set without waiting for
            // the animation.
            scopeSend.launch { listState.animateScrollToItem(idx) }
            highlightId.value = targetId
            scopeSend.launch {
                // After 1200 ms the highlight resets to 0.
                delay(1200)
                // Clear only if no other message was highlighted in the meantime.
                if (highlightId.value == targetId) highlightId.value = 0
            }
        }
    }
}

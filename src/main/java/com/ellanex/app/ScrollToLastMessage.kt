/*
 * Animates the list to the last message, skipping an empty list, where lastIndex would be -1.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLastMessage(
    listState: LazyListState,
    messages: MutableState<List<HomeApi.ChatMessage>>,
) {
    if (messages.value.isNotEmpty()) {
        listState.animateScrollToItem(messages.value.lastIndex)
    }
}

package com.ellanex.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectSwipeToReply(
    message: HomeApi.ChatMessage,
    replyingTo: MutableState<HomeApi.ChatMessage?>,
) {
    // Signed net pixel distance, so left and right swipes both count, but back-and-forth motion
    // cancels out.
    var totalX = 0f; val limit = 70f
    // Each drag change is consumed so enclosing scrollers do not also act on it.
    detectHorizontalDragGestures(
        onDragStart = { totalX = 0f },
        // A horizontal swipe past the limit marks the message as the reply target
        onDragEnd = { if (Math.abs(totalX) > limit) replyingTo.value = message },
        onHorizontalDrag = { c, d -> totalX += d; c.consume() },
    )
}

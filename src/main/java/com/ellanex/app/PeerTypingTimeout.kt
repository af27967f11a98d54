package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withTimeoutOrNull

/** يُخفي مؤشر الكتابة بعد ٤ ثوانٍ بدون رسالة تحديث. */
internal suspend fun clearPeerTypingAfterTimeout(peerTyping: MutableState<Boolean>) {
    // External cancellation skips the reset; only the 4-second timeout clears it.
    withTimeoutOrNull(4000L) { awaitCancellation() }
    peerTyping.value = false
}

package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState

/** تمرير محادثة الدردشة إلى عنصر محدد. @param listState حالة القائمة الكسولة @param idx فهرس العنصر */
internal suspend fun scrollChatToItem(listState: LazyListState, idx: Int) {
    // Suspends until the animation ends; cancelling the calling coroutine stops the scroll.
    listState.animateScrollToItem(idx)
}

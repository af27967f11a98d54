package com.ellanex.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/** يلحق رسالة واردة في نفس المحادثة (بدون تكرار) ويحدّث العداد. */
internal suspend fun appendIncomingMessage(
    listState: LazyListState,
    incoming: HomeApi.ChatMessage,
    convId: Int,
    context: Context,
    messages: MutableState<List<HomeApi.ChatMessage>>,
    myId: MutableState<Int>,
    showLatest: MutableState<Boolean>,
) {
    // A repeated id returns early, so redelivery adds nothing.
    if (messages.value.any { it.id == incoming.id }) return
    val lastVisible = listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
    // Measured before appending: true when the list is empty or the old last or second-to-last
    // item is visible.
    val followLatest = messages.value.isEmpty() || lastVisible >= messages.value.lastIndex - 1
    messages.value = messages.value + incoming
    HomeApi.rememberConversationMessages(convId, messages.value)
    if (incoming.fromId != myId.value && !ChatPrefs.isMuted(convId)) {
        WChatFeedback.receive(context)
    }
    if (incoming.fromId != myId.value) {
        if (followLatest) {
            HomeApi.markConvRead(convId)
            showLatest.value = false
            // ننتظر إطاراً واحداً ليُقاس العنصر الجديد ثم ننزل إليه.
            withFrameNanos { }
            listState.animateScrollToItem(messages.value.lastIndex)
        } else if (!ChatPrefs.isMuted(convId)) {
            HomeApi.bumpConvUnread(convId)
        }
    }
}

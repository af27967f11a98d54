/*
 * Sends a typed message to a conversation and applies the server's answer to the Compose state the
 * thread screen reads. The sending flag is raised for the whole call and reset in finally, even
 * when the call throws. On success the returned message is appended, with quote details taken from
 * replyingTo, and the list scrolls to it; if no message comes back, tick is bumped instead. An
 * expired session calls onNeedLogin, and any other failure keeps the text in failedDraft and sets
 * sendErr.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

suspend fun sendChatThreadMessage(
    convId: Int,
    text: String,
    replyToId: Int,
    listState: LazyListState,
    onNeedLogin: () -> Unit,
    complete: (Boolean) -> Unit,
    sending: MutableState<Boolean>,
    replyingTo: MutableState<HomeApi.ChatMessage?>,
    tick: MutableState<Int>,
    messages: MutableState<List<HomeApi.ChatMessage>>,
    failedDraft: MutableState<String?>,
    sendErr: MutableState<String?>,
) {
    sending.value = true
    try {
        val result = HomeApi.sendChatMessage(convId, text, replyToId)
        if (result.ok) {
            val message = result.sentMessage
            val sent = if (message != null) {
                // Quote text and sender are attached only when the local reply target's id equals
                // the replyToId the server echoed back.
                val repliedMsg = replyingTo.value?.takeIf { reply -> reply.id == message.replyToId }
                if (repliedMsg != null) {
                    // Attach the quoted message's text and sender to the sent message
                    message.copy(
                        replyToText = repliedMsg.text,
                        replyToSender = repliedMsg.fromName,
                    )
                } else {
                    message
                }
            } else {
                null
            }
            // With no message in the response, incrementing tick is the only change made to the
            // list state; if the id is already in the list, nothing is appended, cached or
            // scrolled.
            if (sent == null) {
                tick.value += 1
            } else if (messages.value.none { item -> item.id == sent.id }) {
                messages.value = messages.value + sent
                HomeApi.rememberConversationMessages(convId, messages.value)
                // Wait one frame so the new item is laid out before scrolling to it
                withFrameNanos { }
                listState.animateScrollToItem(messages.value.lastIndex)
            }
            // Cleared on every success, including the no-message and duplicate cases.
            replyingTo.value = null
            failedDraft.value = null
        } else if (result.expired) {
            onNeedLogin()
        } else {
            // The unsent text is kept, and result.message is matched exactly, so a null or
            // unrecognised code gets the generic text.
            failedDraft.value = text
            sendErr.value = when (result.message) {
                "quota_exceeded" -> "وصلت للحد المسموح من الرسائل حاليًا"
                "Invalid CSRF token." -> "انتهت جلسة الأمان، أعد المحاولة"
                else -> "تعذر الإرسال — راجع اتصالك وحاول مجددًا"
            }
        }
        // Runs for success, expiry and failure alike, but an exception from the API call skips it.
        complete(result.ok)
    } finally {
        sending.value = false
    }
}

/*
 * Renders one chat message by handing it to BubbleContent along with callbacks that write into
 * state holders owned by the caller. Invoking the instance reads the selection state and builds
 * remembered lambdas for reactions, opening an image URL, jumping to another message by id, and
 * showing a tool viewer. Network calls and scrolling run in scopeSend.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ChatMessageContent(
    private val selectedIds: SnapshotStateList<Int>,
    private val message: HomeApi.ChatMessage,
    private val mine: Boolean,
    private val voicePlayback: ChatVoicePlayback,
    private val scopeSend: CoroutineScope,
    private val onNeedLogin: () -> Unit,
    private val shownMessages: List<HomeApi.ChatMessage>,
    private val listState: LazyListState,
    private val selectionMode: MutableState<Boolean>,
    private val tick: MutableState<Int>,
    private val sendErr: MutableState<String>,
    private val lightboxUrl: MutableState<String?>,
    private val highlightId: MutableState<Int>,
    private val toolViewer: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke() {
        val selecting = selectionMode.value
        // Selection is tracked by message id.
        val isSelected = selectedIds.contains(message.id)
        // The lambda is rebuilt only when scopeSend, message or onNeedLogin change, and it sends
        // the "remove_reaction" action for this message's id.
        val onReact = remember<(String) -> Unit>(scopeSend, message, onNeedLogin) {
            { emoji: String ->
                scopeSend.launch {
                    val done = HomeApi.chatAction("remove_reaction", message.id, emoji)
                    // An expired session is checked before ok. On success tick is incremented so
                    // its observers can react, and any other result sets sendErr.
                    when {
                        done.expired -> onNeedLogin()
                        done.ok -> tick.value++
                        else -> sendErr.value = "تعذر إزالة التفاعل"
                    }
                }
            }
        }
        val onLightbox = remember { { url: String -> lightboxUrl.value = url } }
        val onJump = remember(shownMessages, scopeSend, listState) {
            { targetId: Int ->
                val targetIndex = shownMessages.indexOfFirst { it.id == targetId }
                // indexOfFirst gives -1 for an id not in shownMessages, so nothing scrolls or
                // highlights.
                if (targetIndex >= 0) {
                    scopeSend.launch { listState.animateScrollToItem(targetIndex) }
                    highlightId.value = targetId
                    // Clear the highlight after a short delay unless another message took it over.
                    scopeSend.launch {
                        // If the user jumps to 5 and then to 7 within 1200 ms, this check sees 7
                        // and leaves it alone. Zero means nothing is highlighted.
                        delay(1200)
                        if (highlightId.value == targetId) highlightId.value = 0
                    }
                }
            }
        }
        // The data URL is paired with a fixed title string.
        val onTool = remember { { dataUrl: String -> toolViewer.value = dataUrl to "أداة من وعيك" } }
        BubbleContent(
            m = message,
            mine = mine,
            voicePlayback = voicePlayback,
            onReact = onReact,
            onOpenLightbox = onLightbox,
            onJumpTo = onJump,
            selecting = selecting,
            selected = isSelected,
            onTool = onTool,
        )
    }
}

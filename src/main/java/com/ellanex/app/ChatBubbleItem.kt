/*
 * Builds one chat bubble by turning thread-wide state into per-message inputs for BubbleContent.
 * It reads whether selection mode is on and whether this message's id is in the selected list, and
 * wraps the shared states in remembered callback objects. The sender name shows only in group
 * chats, on the first bubble of a group.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** A single message bubble in the chat thread, with its reply, image, reply-source and tool callbacks. */
@Composable
internal fun ChatBubbleItem(
    groupStart: Boolean,
    m: HomeApi.ChatMessage,
    isGroup: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selectedIds: SnapshotStateList<Int>,
    mine: Boolean,
    voicePlayback: ChatVoicePlayback,
    scopeSend: CoroutineScope,
    onNeedLogin: () -> Unit,
    tick: MutableState<Int>,
    sendErr: MutableState<String>,
    lightboxUrl: MutableState<String?>,
    shownMessages: List<HomeApi.ChatMessage>,
    listState: LazyListState,
    highlightId: MutableState<Int>,
    toolViewer: MutableState<Pair<String, String>?>,
) {
    val selecting = selectionMode.value
    val selected = selectedIds.contains(m.id)
    // Rebuilt only when scopeSend, m or onNeedLogin change; tick and sendErr are not keys, so the
    // cached object keeps the state instances it first received.
    val onRemoveReaction = remember(scopeSend, m, onNeedLogin) { ChatThreadRemoveReaction(scopeSend, m, onNeedLogin, tick, sendErr) }
    val onOpenImage = remember { ChatThreadSetLightbox(lightboxUrl) }
    // Keyed on shownMessages, so a jump target is looked up in the list currently shown.
    val onJumpTo = remember(shownMessages, scopeSend, listState) { ChatThreadScrollToMessage(shownMessages, scopeSend, listState, highlightId) }
    val onOpenTool = remember { ChatThreadOpenToolViewer(toolViewer) }

    BubbleContent(
        m = m,
        mine = mine,
        showSenderName = isGroup.value && groupStart,
        voicePlayback = voicePlayback,
        onReact = onRemoveReaction,
        onOpenLightbox = onOpenImage,
        onJumpTo = onJumpTo,
        selecting = selecting,
        selected = selected,
        onTool = onOpenTool,
    )
}

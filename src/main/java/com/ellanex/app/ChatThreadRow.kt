package com.ellanex.app

import androidx.compose.runtime.Composable

/**
 * Holds everything one message row needs, including the previous message and optional avatar,
 * bubble, footer and extra slots, so the row can run as a composable lambda.
 */
class ChatThreadRow(
    val isMine: Boolean,
    val isSelected: Boolean,
    val index: Int,
    val text: String,
    val onTap: () -> Unit,
    val onLongPress: () -> Unit,
    val message: HomeApi.ChatMessage,
    val previous: HomeApi.ChatMessage?,
    val onRetry: () -> Unit,
    val avatar: @Composable (() -> Unit)?,
    val time: String,
    val onCopy: () -> Unit,
    val onReply: () -> Unit,
    val onDelete: () -> Unit,
    val bubble: (@Composable (androidx.compose.ui.Modifier) -> Unit)?,
    val footer: (@Composable () -> Unit)?,
    val onReact: (String) -> Unit,
    val extra: (@Composable () -> Unit)?,
    val onOpen: (String) -> Unit,
    val columns: Int,
    val padding: Int,
    val spacing: Int
) : @Composable () -> Unit {
    @Composable override fun invoke() = chatThreadRow(isMine, isSelected, index, text, onTap, onLongPress, message, previous, onRetry, avatar, time, onCopy, onReply, onDelete, bubble, footer, onReact, extra, onOpen, columns, padding, spacing)
}

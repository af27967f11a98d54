/*
 * Packs a chat message row's arguments into an object that can go wherever a composable lambda is
 * expected, so the row is built once and drawn later.
 */
package com.ellanex.app

import androidx.compose.runtime.Composable

/**
 * Holds one message row's text, flags and actions; invoke passes them on.
 */
class ChatMessageActions(
    val text: String,
    val subtitle: String,
    val isMine: Boolean,
    val isRead: Boolean,
    val isEdited: Boolean,
    val index: Int,
    val onCopy: () -> Unit,
    val onReply: () -> Unit,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val groupSize: Int,
    val position: Int
) : @Composable () -> Unit {
    /**
     * Arguments are passed by position, so swapping two same-typed fields (the Booleans, Ints or
     * lambdas) would still compile but feed the wrong values.
     */
    @Composable override fun invoke() = chatMessageActions(text, subtitle, isMine, isRead, isEdited, index, onCopy, onReply, onEdit, onDelete, groupSize, position)
}

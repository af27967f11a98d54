package com.ellanex.app

import androidx.compose.runtime.Composer

/**
 * Holds one message row's text, flags and actions; invoke passes them on together with the
 * composer and its int.
 */
class ChatScreensLambda53(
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = chatScreensLambda53(text, subtitle, isMine, isRead, isEdited, index, onCopy, onReply, onEdit, onDelete, groupSize, position, p1, p2)
}

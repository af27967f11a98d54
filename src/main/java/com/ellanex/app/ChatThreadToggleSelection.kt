package com.ellanex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Toggles this message in/out of the selection (click while in selection mode).

internal class ChatThreadToggleSelection(
    private val selectedIds: SnapshotStateList<Int>,
    private val message: HomeApi.ChatMessage,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) {
            // Adds only when absent, so this handler never puts the same id in twice.
            if (selectedIds.contains(message.id)) selectedIds.remove(message.id)
            else selectedIds.add(message.id)
        }
    }
}

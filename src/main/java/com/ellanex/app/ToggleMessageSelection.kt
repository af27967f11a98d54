/*
 * In selection mode, each call flips whether the message id is in the shared snapshot list, so a
 * second tap undoes the first; otherwise nothing changes.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class ToggleMessageSelection(
    private val selectedIds: SnapshotStateList<Int>,
    private val message: HomeApi.ChatMessage,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit { override fun invoke() { if (!selectionMode.value) return; if (selectedIds.contains(message.id)) selectedIds.remove(message.id) else selectedIds.add(message.id) } }

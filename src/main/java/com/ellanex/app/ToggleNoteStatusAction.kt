/*
 * Flips a note between completed and in-progress, sends the change, then reloads the full note
 * list into shared state.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleNoteStatusAction(
    private val note: HomeApi.PersonalNoteItem,
    private val scope: CoroutineScope,
    private val notes: MutableState<List<HomeApi.PersonalNoteItem>?>,
): () -> Unit {
    override fun invoke() {
        // Any status other than completed, including unknown values, becomes completed.
        val newStatus = if (note.status == "completed") "in_progress" else "completed"
        scope.launch {
            HomeApi.updatePersonalNoteStatus(note, newStatus)
            notes.value = HomeApi.fetchPersonalNotes()
        }
    }
}

/*
 * Click handler that stores its captured note in the shared selected-detail state, replacing any
 * earlier selection.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal class SelectNoteDetailAction(
    private val note: HomeApi.PersonalNoteItem,
    private val selectedNoteDetail: MutableState<HomeApi.PersonalNoteItem?>,
): () -> Unit {
    override fun invoke() {
        selectedNoteDetail.value = note
    }
}

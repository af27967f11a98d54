/*
 * Renders one toggle chip in a lazy list item bound to a status filter string, marked as selected
 * while that string equals "completed".
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The click handler switches between "completed" and empty: from another value such as "x", one
 * tap sets "completed" and a second tap clears it.
 */
internal class NoteStatusCompletedFilterChip(private val noteStatusFilter: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
                // Tapping the active chip again clears the filter
                FilterChip(
                    "المكتملة",
                    noteStatusFilter.value == "completed",
                    { noteStatusFilter.value = if (noteStatusFilter.value == "completed") "" else "completed" },
                )
    }
}

/*
 * Renders a toggle chip in a lazy list item for the "idea" value of a type filter string held in
 * caller-supplied state.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The filter holds a single string, so choosing "idea" replaces any earlier type rather than
 * adding to it; for example, "plan" becomes "idea".
 */
internal class NoteTypeIdeaFilterChip(private val noteTypeFilter: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
                // Tapping the active chip again clears the filter
                FilterChip(
                    "أفكار",
                    noteTypeFilter.value == "idea",
                    { noteTypeFilter.value = if (noteTypeFilter.value == "idea") "" else "idea" },
                )
    }
}

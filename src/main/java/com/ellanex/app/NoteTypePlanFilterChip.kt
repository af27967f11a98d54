/*
 * Renders a toggle chip in a lazy list item for the "plan" value of a type filter string held in
 * caller-supplied state.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list item
 * block, not from ordinary composable code.
 */
internal class NoteTypePlanFilterChip(private val noteTypeFilter: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
                // Tapping the active chip again clears the filter
                FilterChip(
                    "خطط",
                    noteTypeFilter.value == "plan",
                    { noteTypeFilter.value = if (noteTypeFilter.value == "plan") "" else "plan" },
                )
    }
}

/*
 * Renders a toggle chip in a lazy list item tied to the "issue" value of a type filter string,
 * selected only on an exact match.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The comparison is case-sensitive, so a stored "Issue" leaves the chip unselected, and a tap
 * overwrites it with "issue".
 */
internal class NoteTypeIssueFilterChip(private val noteTypeFilter: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
                // Tapping the active chip again clears the filter
                FilterChip(
                    "مشكلات",
                    noteTypeFilter.value == "issue",
                    { noteTypeFilter.value = if (noteTypeFilter.value == "issue") "" else "issue" },
                )
    }
}

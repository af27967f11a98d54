/*
 * Renders one toggle chip inside a lazy list item that reads and writes a priority filter string,
 * showing it as selected when that string equals "high".
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The state is passed in and written in place, so any other code holding the same state sees the
 * change.
 */
internal class NotePriorityHighFilterChip(private val notePriorityFilter: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
                // Tapping the active chip again clears the filter
                FilterChip(
                    "عالية الأهمية",
                    notePriorityFilter.value == "high",
                    { notePriorityFilter.value = if (notePriorityFilter.value == "high") "" else "high" },
                )
    }
}

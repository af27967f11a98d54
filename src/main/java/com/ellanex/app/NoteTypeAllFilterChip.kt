/*
 * Renders the chip that clears the type filter, shown as selected whenever no type value is set.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoteTypeAllFilterChip(private val noteTypeFilter: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
                // Unlike the other type chips, this one never toggles: clicking while the filter
                // is already empty just writes empty again.
                FilterChip(
                    "الكل",
                    noteTypeFilter.value.isEmpty(),
                    { noteTypeFilter.value = "" },
                )
    }
}

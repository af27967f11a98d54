/*
 * Emits one dropdown item per SpecSort entry; clicking one stores that option in sortState, then
 * sets sortOpenState to false to close the menu.
 */
package com.ellanex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SortMenuItemsContent(
    private val sortState: MutableState<SpecSort>,
    private val sortOpenState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        for (opt in SpecSort.entries) {
            // Keyed on opt, so each option keeps one click lambda across recompositions.
            val onClick = remember(opt) {
                {
                    sortState.value = opt
                    sortOpenState.value = false
                }
            }
            DropdownMenuItem(
                text = { SortOptionText(opt, sortState) },
                onClick = onClick,
            )
        }
    }
}

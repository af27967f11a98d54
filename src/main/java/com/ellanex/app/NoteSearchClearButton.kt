/*
 * Shows a close icon button that empties the search query string, and shows nothing while that
 * query is already empty.
 */
package com.ellanex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoteSearchClearButton(private val noteSearchQuery: MutableState<String>) {
    @Composable
    fun Content() {
        // Only shown while there is a query to clear
        if (noteSearchQuery.value.isNotEmpty()) {
            // Clicking resets the query to empty; since the check above reads the state during
            // composition, the next recomposition drops this button.
            IconButton(
                onClick = { noteSearchQuery.value = "" },
                content = { Icon(Icons.Filled.Close, "مسح البحث", tint = ellanexTextSecondary) }
            )
        }
    }
}

package com.ellanex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The item that draws the search field and the type, priority and status filter row of ProfileScreen's note list. */
internal class ProfileNoteFiltersItem(
    private val noteSearchQuery: MutableState<String>,
    private val noteTypeFilter: MutableState<String>,
    private val notePriorityFilter: MutableState<String>,
    private val noteStatusFilter: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Runs each time the lazy list composes this item. All inputs come from the four states, so a
     * change to any of them recomposes the item.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Column padding is 20 dp left and right and 6 dp top and bottom. Children are spaced
        // 8 dp apart.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The change handler is built only when nothing is remembered yet. It keeps the state
            // captured on first composition, even if a different MutableState is passed in later.
            // Each edit is written straight into noteSearchQuery, which recomposes this item
            // with the new text.
            val onValueChange = remember { { it: String -> noteSearchQuery.value = it } }
            // The search field is full width with a fixed 48 dp height.
            OutlinedTextField(
                value = noteSearchQuery.value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                placeholder = { Text("ابحث في النقاط والخطط", color = ellanexTextSecondary) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = ellanexTextSecondary) },
                trailingIcon = { NoteSearchClearButton(noteSearchQuery).Content() },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                // The unfocused border is white at 10% alpha. The focused border uses ellanexAccent.
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = ellanexAccent,
                    unfocusedBorderColor = ellanexGlassBorder,
                ),
            )
            // Filter chips sit 6 dp apart in a horizontally scrolling row. The row holds four type
            // chips sharing noteTypeFilter, then one priority chip and one status chip, in that
            // order.
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { with(NoteTypeAllFilterChip(noteTypeFilter)) { Content() } }
                item { with(NoteTypePlanFilterChip(noteTypeFilter)) { Content() } }
                item { with(NoteTypeIdeaFilterChip(noteTypeFilter)) { Content() } }
                item { with(NoteTypeIssueFilterChip(noteTypeFilter)) { Content() } }
                item { with(NotePriorityHighFilterChip(notePriorityFilter)) { Content() } }
                item { with(NoteStatusCompletedFilterChip(noteStatusFilter)) { Content() } }
            }
        }
    }
}

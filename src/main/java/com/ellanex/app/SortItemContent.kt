/*
 * Renders a lazy-list item with a rounded chip showing the current sort label, and a dropdown of
 * sort options. Tapping the chip sets sortOpenState to true, which expands the dropdown.
 * SortMenuItemsContent builds the dropdown's items from the same two states, so picking an option
 * updates sortState and closes the menu. Both states are passed in by the caller, so the open flag
 * and the choice stay outside this class.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SortItemContent(
    private val sortOpenState: MutableState<Boolean>,
    private val sortState: MutableState<SpecSort>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The Box wraps both the chip and the menu so the DropdownMenu is placed relative to the
        // chip.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .border(1.dp, ellanexGlassBorder, RoundedCornerShape(10.dp))
                    .clickable { sortOpenState.value = true }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The chip shows the label of the current choice, so it follows sortState on each
                // recomposition.
                Text(sortState.value.label, color = ellanexTextSecondary, fontSize = 12.sp)
            }
            DropdownMenu(
                expanded = sortOpenState.value,
                onDismissRequest = { sortOpenState.value = false },
                modifier = Modifier.background(Color(0xFF141419)),
            ) {
                SortMenuItemsContent(sortState, sortOpenState).apply {
                    Content()
                }
            }
        }
    }
}

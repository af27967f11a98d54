/*
 * Renders an editable list of break time ranges held in a shared MutableState, with a delete icon
 * beside each entry and a tappable box that appends a fixed range. Each edit assigns a new list
 * rather than mutating the old one, so Compose recomposes the rows.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════
// TableBreaksContent — user's breaks list (add/remove)
// ═══════════════════════════════════════════════════════════════

internal class TableBreaksContent(
    private val breaks: MutableState<List<String>>
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is kept so that deletion works by position: with two "17:00 - 18:00"
            // entries, tapping the second row's icon removes only index 1.
            for ((idx, b) in breaks.value.withIndex()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Delete, null, tint = Color.Red, modifier = Modifier.size(18.dp).clickable {
                        // Builds a new list without the tapped position; idx is the value captured
                        // when this row was composed.
                        breaks.value = breaks.value.filterIndexed { i, _ -> i != idx }
                    })
                    Text(b, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(ellanexAccent.copy(alpha = 0.12f)).clickable {
                // Always appends the same range, so repeated taps add duplicate entries.
                breaks.value = breaks.value + "17:00 - 18:00"
            }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text("+ إضافة فترة راحة", color = ellanexAccent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

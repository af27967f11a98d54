/*
 * Renders a row of tappable day chips and two buttons that edit a caller-owned set of day indices
 * marking weekly offs. A day's position in dayNames is the number stored in the set. Tapping a
 * chip adds or removes that number, while "None" and "All" replace the whole set. State lives only
 * in the passed MutableState, so each assignment triggers recomposition and the caller reads the
 * result there.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WeeklyOffsSettingsContent(
    dayNames: List<String>,
    weeklyOffs: MutableState<Set<Int>>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The set stores idx, not the name, so reordering dayNames changes which days count as
            // off.
            dayNames.forEachIndexed { idx, day ->
                val isOff = idx in weeklyOffs.value
                // weight(1f) gives every chip an equal share of the row width, whatever the label
                // length.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                        .background(if (isOff) Color.Red.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
                        .border(
                            1.dp,
                            if (isOff) Color.Red.copy(alpha = 0.6f) else Color.Transparent,
                            RoundedCornerShape(6.dp)
                        )
                        .clickable {
                            // Assigns a new Set instead of changing the old one, so the
                            // MutableState sees a different value and recomposes. isOff was read at
                            // composition, so each tap flips what is shown.
                            weeklyOffs.value = if (isOff) weeklyOffs.value - idx else weeklyOffs.value + idx
                        }
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Labels are cut to three characters, so "Monday" shows "Mon"; shorter names
                    // show unchanged.
                    Text(
                        day.take(3), color = if (isOff) Color.White else ellanexTextSecondary,
                        fontSize = 10.sp, fontWeight = if (isOff) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Clearing assigns a new empty set rather than removing entries one by one.
            TextButton({ weeklyOffs.value = emptySet() }, Modifier.weight(1f)) { Text("None") }
            // "All" always stores indices 0 through 6, regardless of how many names dayNames
            // holds; with seven names every chip turns red.
            TextButton({ weeklyOffs.value = (0..6).toSet() }, Modifier.weight(1f)) { Text("All") }
        }
    }
}

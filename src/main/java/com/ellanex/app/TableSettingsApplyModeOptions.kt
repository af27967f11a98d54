/*
 * Shows two side-by-side options bound to a shared MutableState that holds the key of the chosen
 * one. The value is read during composition, so the highlight follows the state even when other
 * code changes it. If the state holds neither key, neither option is highlighted.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Row of apply-mode options in the table settings dialog; tapping one selects it. */
internal class TableSettingsApplyModeOptions(
    private val applyMode: MutableState<String>,
) {
    /**
     * Because this is an invoke operator, an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the keys "now" and "from_date" are written to the state, while the labels are
            // for display only; list order sets the reading order of the options.
            listOf("now" to "فورياً (من الآن)", "from_date" to "ابتداءً من تاريخ").forEach { (k, lbl) ->
                val active = applyMode.value == k
                // click handler is remembered per option key
                val onClick = remember(k) { { applyMode.value = k } }
                // With weight(1f) on each, the two boxes split the width left after the 8dp gap
                // equally. Clipping comes before the background so both the fill and the click
                // ripple follow the rounded shape.
                Box(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (active) ellanexAccent.copy(alpha=0.25f) else Color.White.copy(alpha=0.05f))
                        .clickable(onClick = onClick).padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The selected option is drawn bold and white, the other in normal weight with
                    // the secondary text color.
                    Text(lbl, color = if (active) Color.White else ellanexTextSecondary, fontSize = 11.5.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

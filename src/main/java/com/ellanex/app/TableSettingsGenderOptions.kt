/*
 * Draws a list of three gender-preference options bound to a caller-owned MutableState<String>.
 * Each row compares its key with the state to decide its highlight, text style and check mark.
 * Tapping a row writes its key back into the state, which recomposes the list. When the state
 * holds one of the three keys, exactly one row shows as active. A note line appears under the list
 * whenever the value is not "both".
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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

@Composable
internal fun TableSettingsGenderOptions(genderPref: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each pair is a stored key and its displayed label. Only the key is written into
        // genderPref, so relabeling a row leaves stored values unchanged.
        val opts = listOf(
            "both" to "الكل (ذكر وأنثى)",
            "same" to "نفس جنسي فقط",
            "same_and_opposite_children" to "نفس جنسي + أطفال الجنس الآخر"
        )
        opts.forEach { (k, lbl) ->
            val active = genderPref.value == k
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (active) ellanexAccent.copy(alpha = 0.15f) else Color.Transparent)
                    .clickable {
                        // Writing the key replaces the previous selection. Tapping the row that is
                        // already active writes the same value, so the state stays as it was.
                        genderPref.value = k
                    }
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = lbl,
                    color = if (active) Color.White else ellanexTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                )
                // The check mark has a null contentDescription, so accessibility services skip it
                // and the row's text alone describes the option.
                if (active) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = ellanexAccent
                    )
                }
            }
        }
        // The note shows for "same" and "same_and_opposite_children". It also shows for any value
        // outside the three keys, because the test only checks inequality with "both".
        if (genderPref.value != "both") {
            Text(
                text = "ظهور الملف للجنس الآخر: ظاهر",
                color = ellanexTextSecondary,
                fontSize = 11.sp
            )
        }
    }
}

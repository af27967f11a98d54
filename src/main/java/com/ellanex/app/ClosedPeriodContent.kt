/*
 * Renders a closed-period picker whose state belongs to the caller: three equal-width span buttons
 * write a day count into blockSpanDays, and a full-width button appends a text entry built from
 * that count to specificDateOffs. Both values are read during composition, so writing either one
 * updates the highlighted button and anything else that reads the list.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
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

internal class ClosedPeriodContent(
    private val blockSpanDays: MutableState<Int>,
    private val specificDateOffs: MutableState<List<String>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ── أزرار مرنة: أسبوع / أسبوعان / شهر — تشغل العرض كاملاً ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair holds the day count stored on tap and the label shown on the button.
                listOf(7 to "أسبوع", 14 to "أسبوعان", 30 to "شهر").forEach { (days, label) ->
                    val active = blockSpanDays.value == days
                    // weight(1f) on every box splits the row width equally among the three
                    // buttons.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (active) Color.Red.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
                            .clickable { selectDays(blockSpanDays, days) }
                            .padding(horizontal = 0.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            color = if (active) Color.White else ellanexTextSecondary,
                            fontSize = 11.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }

            // ── زر إغلاق الفترة ──
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Red.copy(alpha = 0.15f))
                    .clickable {
                        // Builds a new list instead of changing the old one, so the state receives
                        // a new value. Every tap adds one more entry, duplicates included; with a
                        // 14-day span, two taps add the same 14-day entry twice.
                        specificDateOffs.value = specificDateOffs.value + "فترة مغلقة: ${blockSpanDays.value} يوم"
                    }
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("إغلاق الفترة المحددة", color = Color.Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    /**
     * Takes the state as a parameter and replaces its value with the tapped button's day count.
     */
    private fun selectDays(blockSpanDays: MutableState<Int>, days: Int) {
        blockSpanDays.value = days
    }
}

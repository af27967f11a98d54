/*
 * Renders an "all" tile as a lazy-list item: a rounded, accent-tinted card with a circular badge
 * and a caption. Tapping it calls onOpenSpecialists. The class itself is the item content lambda,
 * so the list passes it a LazyItemScope, which the body ignores.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AllTabItem(
    private val onOpenSpecialists: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Modifier order matters here. clip comes first so the tint, border and click ripple
        // follow the 16dp corners. clickable sits before padding, so the whole 84dp tile, padding
        // included, is the touch target.
        Column(
            modifier = Modifier.width(84.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(ellanexAccent.copy(alpha = 0.12f))
                .border(
                    1.dp,
                    ellanexAccent.copy(alpha = 0.4f),
                    RoundedCornerShape(16.dp)
                )
                .clickable(onClick = this.onOpenSpecialists)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The badge tint (0.2 alpha) is stronger than the card tint (0.12), so the circle
            // stands out in the same accent.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(ellanexAccent.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "الكل", color = ellanexAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Text(text = "تصفّح", color = ellanexAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

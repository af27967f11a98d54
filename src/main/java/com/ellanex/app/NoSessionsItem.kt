/*
 * Renders a centered list-item block: an accent-tinted event icon, a bold white heading, a
 * centered secondary-colored message and a gradient button whose tap calls onBack. It holds no
 * state, so the caller chooses when to emit it.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.NoSessionsItem(onBack: () -> Unit) {
    // The outer Box takes the full width so Alignment.Center can center the column horizontally
    // within the list row, and the 32dp padding sits inside that width.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // contentDescription is null, so accessibility services treat the icon as decorative.
            Icon(imageVector = Icons.Default.Event, contentDescription = null, modifier = Modifier.size(32.dp), tint = ellanexAccent)
            Spacer(Modifier.height(8.dp))
            Text("لا توجد جلسات مجدولة بعد", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("يبدو أنك لم تقم بحجز أي جلسات مع الأخصائيين بعد. يمكنك استكشاف الأخصائيين وحجز جلستك الأولى الآن.", color = ellanexTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            // Modifier order matters: clip comes before background and clickable so the gradient
            // and the ripple stay inside the 12dp corners, and padding comes last so it enlarges
            // the tappable area around the label.
            Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Brush.horizontalGradient(listOf(ellanexAccent, ellanexAccent2))).clickable(onClick = { onBack() }).padding(horizontal = 20.dp, vertical = 10.dp)) {
                Text("استعراض الأخصائيين", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

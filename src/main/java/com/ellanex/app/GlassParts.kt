/*
 * Provides the shared glass styling pieces: background glows, a floating wrapper, a translucent
 * card, a field label, a status banner and a blocking overlay. Each composable is independent and
 * keeps no state of its own beyond an animation transition and an interaction source. Callers
 * layer them, drawing GlowBackground first so content sits above it and placing BusyOverlay last
 * so it covers everything.
 */
package com.ellanex.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* The glass look shared by the sign-in screens and the cards elsewhere. */

// Two soft glows of the accent colours behind the content.
@Composable
fun GlowBackground() {
    // Fills its parent and draws only. It should come first in a Box so later children are drawn
    // on top.
    Canvas(Modifier.fillMaxSize()) {
        // Both glows share a radius of 70% of the shorter side. A 400×800 canvas gives r = 280.
        val r = size.minDimension * 0.7f
        // The gradient's centre and radius match the circle's own, so the colour fades to fully
        // transparent exactly at the circle's edge. On 400×800 the centre is (360, 80).
        drawCircle(Brush.radialGradient(listOf(ellanexAccent.copy(alpha = 0.18f), Color.Transparent), Offset(size.width * 0.9f, size.height * 0.1f), r),
            r, Offset(size.width * 0.9f, size.height * 0.1f))
        // The second glow uses the other accent at a slightly lower alpha. On 400×800 its centre
        // is (40, 680).
        drawCircle(Brush.radialGradient(listOf(ellanexAccent2.copy(alpha = 0.16f), Color.Transparent), Offset(size.width * 0.1f, size.height * 0.85f), r),
            r, Offset(size.width * 0.1f, size.height * 0.85f))
    }
}

// Lets its content float gently up and down.
@Composable
fun FloatingBox(content: @Composable () -> Unit) {
    // Moves from -6 to 6 pixels over 2400 ms, and Reverse brings it back, so one full cycle takes
    // 4800 ms.
    val dy by rememberInfiniteTransition(label = "float").animateFloat(
        -6f, 6f, infiniteRepeatable(tween(2400), RepeatMode.Reverse), label = "dy"
    )
    // dy is read inside the layer block, so each frame updates only the layer and does not
    // recompose. The translation moves the drawing without changing the layout, so neighbouring
    // items never shift.
    Box(Modifier.graphicsLayer { translationY = dy }) { content() }
}

@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill gets rounded corners. The border uses the
    // same shape, and padding comes last so children sit 20dp inside the border.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(ellanexGlassCard)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(20.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

@Composable
fun FieldLabel(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(top = 4.dp), color = ellanexTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

// An error or success message in its colour, with the matching icon.
@Composable
fun ToastBanner(isError: Boolean, msg: String) {
    // One flag picks the tint. The fill uses it at 12% alpha and the border at 40%, so the two
    // always match.
    val tint = if (isError) EllanexError else EllanexSuccess
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.4f), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the message text carries the meaning.
        Icon(painterResource(if (isError) R.drawable.error else R.drawable.check), null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(msg, color = Color.White, fontSize = 14.sp)
    }
}

// Covers the screen while a request runs, so nothing under it can be tapped.
@Composable
fun BusyOverlay(text: String) {
    // The empty clickable with no indication takes every tap, without a ripple, so nothing
    // underneath responds. The interaction source is remembered so recomposition does not rebuild
    // it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = ellanexAccent)
            Spacer(Modifier.height(12.dp))
            Text(text, color = Color.White, fontSize = 15.sp)
        }
    }
}

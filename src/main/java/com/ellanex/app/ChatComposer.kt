/*
 * Renders chat text with tappable links and draws a waveform for recording. LinkifiedText tags
 * each URL run with a "URL" annotation and keeps the latest text layout. On a tap, it maps the tap
 * position to a character offset and looks up the annotation there. RecordingWaveform draws a
 * fixed row of rounded bars scaled by the given level.
 */
package com.ellanex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun LinkifiedText(text: String, color: Color, fontSize: TextUnit, align: TextAlign, lineHeight: TextUnit) {
    val uriHandler = LocalUriHandler.current
    // Filled by onTextLayout and null until the first layout, so taps before then do nothing.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val annotated = remember(text) {
        val regex = Regex("""https?://[^\s]+|www\.[^\s]+""")
        buildAnnotatedString {
            var pos = 0
            regex.findAll(text).forEach { m ->
                if (m.range.first > pos) append(text.substring(pos, m.range.first))
                pushStringAnnotation("URL", m.value)
                withStyle(SpanStyle(color = ellanexAccent, textDecoration = TextDecoration.Underline)) { append(m.value) }
                pop()
                // Match ranges are inclusive, so the next plain run starts one past the last
                // matched character.
                pos = m.range.last + 1
            }
            if (pos < text.length) append(text.substring(pos))
        }
    }
    // Keyed on text so the tap handler restarts and reads the annotated string built for the
    // current text.
    Text(text = annotated, modifier = Modifier.pointerInput(text) { detectTapGestures { pos ->
        layout.value?.let { res ->
            val off = res.getOffsetForPosition(pos)
            annotated.getStringAnnotations("URL", off, off).firstOrNull()?.let {
                runCatching { uriHandler.openUri(if (it.item.startsWith("http")) it.item else "https://${it.item}") }
            }
        }
    } }, color = color, fontSize = fontSize, textAlign = align, lineHeight = lineHeight, onTextLayout = { layout.value = it })
}

@Composable
fun RecordingWaveform(level: Float, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.semantics { contentDescription = "موجة صوت التسجيل" }) {
        val bars = 23
        val gap = 2.dp.toPx()
        // The width left after the 22 gaps is split over 23 bars, e.g. 230 px wide with 2 px gaps
        // gives (230 − 44) / 23 ≈ 8.1 px.
        val barWidth = ((size.width - gap * (bars - 1)) / bars).coerceAtLeast(1f)
        repeat(bars) { index ->
            val envelope = 0.16f + kotlin.math.abs(kotlin.math.sin(index * 1.71f) * kotlin.math.cos(index * 0.43f)) * 0.84f
            // The envelope lies in 0.16..1 and gives each bar a fixed shape. At level 1 with
            // envelope 1 this is 1.02, which is clamped to full height, while level 0 leaves every
            // bar at 0.12 of the height.
            val liveLevel = (0.24f + envelope * 0.66f) * level + 0.12f
            val height = (size.height * liveLevel).coerceIn(3.dp.toPx(), size.height)
            val x = index * (barWidth + gap)
            drawRoundRect(
                color = Color.White.copy(alpha = 0.48f + envelope * 0.48f),
                topLeft = Offset(x, (size.height - height) / 2),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth, barWidth)
            )
        }
    }
}

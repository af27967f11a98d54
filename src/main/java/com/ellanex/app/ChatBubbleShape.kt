package com.ellanex.app

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

class ChatBubbleShape(private val tail: ChatTail) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width; val h = size.height
        // Zero or negative sizes return a plain rectangle before any dp conversion or path work.
        if (h <= 0 || w <= 0) return Outline.Rectangle(Rect(0f, 0f, w, h))
        // Fixed dp sizes; at density 2 this gives a 16px radius and a 16px by 26px tail.
        val radius = with(density) { 8.dp.toPx() }
        val tailWidth = with(density) { 8.dp.toPx() }
        val tailHeight = with(density) { 13.dp.toPx() }
        val path = Path()
        // Tailed bubbles need at least 24dp width (tail plus two radii) and 21dp height, or path
        // segments double back.
        when (tail) {
        ChatTail.RIGHT -> {
                // Body stops tailWidth short of the right edge; the tail curves out to the top-right.
                val right = w - tailWidth
                path.moveTo(radius, 0f)
                path.lineTo(right, 0f)
                // upper edge of the tail, out to its tip.
                path.cubicTo(right + 0.45f * tailWidth, 0f, right + 0.85f * tailWidth, tailHeight * 0.08f, w, tailHeight * 0.22f)
                // lower edge of the tail, back to the body.
                path.cubicTo(right + 0.55f * tailWidth, tailHeight * 0.45f, right + 0.15f * tailWidth, tailHeight * 0.75f, right, tailHeight)
                // The side resumes at y = tailHeight; the tip sits at 0.22 × tailHeight, about
                // 2.9dp down.
                path.lineTo(right, h - radius)
                // Each corner is a quadratic curve with its control point at the square corner.
                path.quadraticTo(right, h, right - radius, h)
                path.lineTo(radius, h)
                path.quadraticTo(0f, h, 0f, h - radius)
                path.lineTo(0f, radius)
                path.quadraticTo(0f, 0f, radius, 0f)
                path.close()
            }
        ChatTail.LEFT -> {
                // Mirror of the RIGHT case: body starts tailWidth in from the left edge.
                val left = tailWidth
                path.moveTo(left + radius, 0f)
                path.lineTo(w - radius, 0f)
                path.quadraticTo(w, 0f, w, radius)
                path.lineTo(w, h - radius)
                path.quadraticTo(w, h, w - radius, h)
                path.lineTo(left + radius, h)
                path.quadraticTo(left, h, left, h - radius)
                path.lineTo(left, tailHeight)
                // lower edge of the tail out to its tip, then the upper edge back to the body.
                path.cubicTo(left - 0.15f * tailWidth, tailHeight * 0.75f, left - 0.55f * tailWidth, tailHeight * 0.45f, 0f, tailHeight * 0.22f)
                // These control x values mirror the RIGHT tail's, so both tips have the same
                // shape.
                path.cubicTo(tailWidth * 0.15f, tailHeight * 0.08f, tailWidth * 0.55f, 0f, left, 0f)
                path.close()
            }
        ChatTail.NONE -> {
                path.moveTo(radius, 0f)
                path.lineTo(w - radius, 0f)
                path.quadraticTo(w, 0f, w, radius)
                path.lineTo(w, h - radius)
                path.quadraticTo(w, h, w - radius, h)
                path.lineTo(radius, h)
                path.quadraticTo(0f, h, 0f, h - radius)
                path.lineTo(0f, radius)
                path.quadraticTo(0f, 0f, radius, 0f)
                path.close()
            }
        }
        return Outline.Generic(path)
    }
}

package com.ellanex.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/** تكبير الصورة بإيماءة القرص ضمن المجال 1–5. @param imageScale حالة التكبير (تُحدَّث) */
internal suspend fun PointerInputScope.detectImageZoom(
    imageScale: MutableState<Float>,
) {
    // Zoom is a per-event factor, so multiplying accumulates scale; clamping each step keeps it
    // within 1–5.
    detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
        imageScale.value = (imageScale.value * zoom).coerceIn(1f, 5f)
    }
}

package com.ellanex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?, tint: Color = Color.White, modifier: Modifier = Modifier) {
    Icon(icon, contentDescription, modifier, tint = tint)
}

// A directional arrow points back (and is mirrored for right-to-left); the other points down.
fun ArrowIcon(directional: Boolean): ImageVector = if (directional) Icons.Filled.ArrowBack else Icons.Filled.KeyboardArrowDown

// Flips the content horizontally in a right-to-left layout.
fun Modifier.mirrorRtl(): Modifier = composed {
    if (LocalLayoutDirection.current == LayoutDirection.Rtl) scale(-1f, 1f) else this
}

/*
 * Defines the app's dark palette as top-level colors and applies it to both a Cupertino and a
 * Material 3 theme. EllanexTheme nests MaterialTheme inside CupertinoTheme, so components from
 * both libraries read matching colors. The Material scheme maps the accent, second accent,
 * background, card and error colors to its roles. The Cupertino scheme receives only the accent.
 * Colors not mapped into either scheme are meant to be used directly by screens.
 */
package com.ellanex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.github.alexzhirkevich.cupertino.theme.CupertinoTheme

/* ─── UNIFIED GLASS PALETTE ─── */

val ellanexBg = Color(0xFF08080A)

val ellanexAccent = Color(0xFF00D2FF)

val ellanexAccent2 = Color(0xFF9933FF)

// A lighter accent for links on dark cards.
val ellanexAccentLight = Color(0xFF7FE9FF)

val ellanexTextPrimary = Color.White

val ellanexTextSecondary = Color(0xFF94A3B8)

val ellanexFieldBg = Color.White.copy(alpha = 0.03f)

/**
 * The card is translucent, so the background shows through; it also serves as the Material
 * surface.
 */
val ellanexGlassCard = Color(0xFF141419).copy(alpha = 0.65f)

val ellanexGlassBorder = Color.White.copy(alpha = 0.1f)

val EllanexError = Color(0xFFFF3366)

val EllanexSuccess = Color(0xFF00FF88)

/* ─── PROFILE & TAG PALETTE ─── */

val EllanexCoverGradient = listOf(
    Color(0xFF06B6D4),
    Color(0xFF3B82F6),
    Color(0xFF8B5CF6)
)

val EllanexFollowRed = Color(0xFFDC2626)

val EllanexProfileCard = Color(0xFF0A0A0A)

val EllanexProfileCardBorder = Color(0xFF1F2937)

val EllanexTagBg = Color(0xFF1F2937)

val EllanexTagBorder = Color(0xFF374151)

val EllanexTagText = Color(0xFFD1D5DB)

val EllanexDivider = Color(0xFF374151)

val EllanexStar = Color(0xFFFBBF24)

val EllanexOnlineDot = Color(0xFF10B981)

/**
 * Roles not named here keep darkColorScheme's defaults.
 */
private val EllanexColors = darkColorScheme(
    primary = ellanexAccent,
    secondary = ellanexAccent2,
    background = ellanexBg,
    onBackground = ellanexTextPrimary,
    surface = ellanexGlassCard,
    onSurface = ellanexTextPrimary,
    error = EllanexError
)

private val EllanexCupertinoColors = io.github.alexzhirkevich.cupertino.theme.darkColorScheme(
    ellanexAccent
)

@Composable
fun EllanexTheme(content: @Composable () -> Unit) {
    CupertinoTheme(colorScheme = EllanexCupertinoColors) {
        MaterialTheme(
            colorScheme = EllanexColors,
            content = content
        )
    }
}

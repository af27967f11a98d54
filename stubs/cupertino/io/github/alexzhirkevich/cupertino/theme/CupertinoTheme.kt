/*
 * Stand-in for io.github.alexzhirkevich:cupertino, which no registry here serves. Only what the
 * app calls: CupertinoTheme(colorScheme, content) and darkColorScheme(accent).
 */
package io.github.alexzhirkevich.cupertino.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class ColorScheme(val accent: Color)

fun darkColorScheme(accent: Color = Color(0xFF0A84FF)): ColorScheme = ColorScheme(accent)

val LocalCupertinoColorScheme = staticCompositionLocalOf { darkColorScheme() }

@Composable
fun CupertinoTheme(colorScheme: ColorScheme = darkColorScheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCupertinoColorScheme provides colorScheme, content = content)
}

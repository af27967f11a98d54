/*
 * Stand-in for io.github.alexzhirkevich:cupertino's switch (the library is served by no registry
 * here): a track in the theme's accent while on, grey while off, with the thumb on its side.
 */
package io.github.alexzhirkevich.cupertino

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.cupertino.theme.LocalCupertinoColorScheme

@Composable
fun CupertinoSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val track = if (checked) LocalCupertinoColorScheme.current.accent else Color(0xFF39393D)
    Box(
        modifier.size(51.dp, 31.dp).clip(CircleShape).background(track)
            .toggleable(checked, enabled = onCheckedChange != null, role = Role.Switch) { onCheckedChange?.invoke(it) }
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(Modifier.size(27.dp).clip(CircleShape).background(Color.White))
    }
}

/*
 * Renders a row of two labelled inputs for the start and end of work hours, reading each from a
 * MutableState the caller owns and writing every edit straight back into it, so the caller sees
 * the change and recomposition shows it.
 */
package com.ellanex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements a composable function type, so an instance can be passed wherever a content lambda is
 * expected; no text is parsed or validated here.
 */
internal class WorkHoursSettingsContent(
    private val workStart: MutableState<String>,
    private val workEnd: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weight 1f on both columns splits the width left after the 10.dp gap evenly.
            Column(modifier = Modifier.weight(1f)) {
                Text("بداية الدوام", color = ellanexTextSecondary, fontSize = 11.5.sp)
                Spacer(Modifier.height(4.dp))
                SettingsInputMini(value = workStart.value, onValueChange = { workStart.value = it })
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("نهاية الدوام", color = ellanexTextSecondary, fontSize = 11.5.sp)
                Spacer(Modifier.height(4.dp))
                SettingsInputMini(value = workEnd.value, onValueChange = { workEnd.value = it })
            }
        }
    }
}

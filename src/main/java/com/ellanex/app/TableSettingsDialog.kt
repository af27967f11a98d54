package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the dialog's name until the schedule issue.
@Composable
fun TableSettingsDialog(onDismiss: () -> Unit) {
    Text("TableSettingsDialog", color = ellanexTextPrimary)
}

@Composable
fun SettingsInputMini(value: String, onValueChange: (String) -> Unit) {
    Text("SettingsInputMini")
}

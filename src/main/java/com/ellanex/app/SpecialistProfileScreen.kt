package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun SpecialistProfileScreen(
    handle: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onContactChat: (String, String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDashboard: () -> Unit,
) {
    Text("SpecialistProfileScreen", color = ellanexTextPrimary)
}

package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun HomeScreen(
    onProfile: (guest: Boolean, role: String, handle: String) -> Unit,
    onOpenSpecialist: (String) -> Unit,
    onOpenTrainees: () -> Unit,
    onOpenChats: () -> Unit,
) {
    Text("HomeScreen", color = ellanexTextPrimary)
}

package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
    onEditAccount: () -> Unit = {},
    onOpenChats: () -> Unit = {},
    onStartCall: (Int, String) -> Unit = { _, _ -> },
    onOpenBooking: (HomeApi.Booking) -> Unit = {},
    onOpenSpecialist: (String) -> Unit = {},
) {
    Text("ProfileScreen", color = ellanexTextPrimary)
}

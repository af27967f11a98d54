package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun BookingDetailScreen(
    booking: HomeApi.Booking,
    onBack: () -> Unit,
    onJoinCall: (Int) -> Unit,
) {
    Text("BookingDetailScreen", color = ellanexTextPrimary)
}

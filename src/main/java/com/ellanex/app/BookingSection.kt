package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Shows the section's name until the booking issue: a specialist's free slots, booking and payment.
@Composable
fun BookingSection(specId: String, onNeedLogin: () -> Unit, toastMsg: MutableState<String?>) {
    Text("BookingSection", color = ellanexTextPrimary)
}

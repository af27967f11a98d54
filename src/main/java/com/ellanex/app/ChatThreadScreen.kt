package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun ChatThreadScreen(
    convId: Int,
    title: String,
    pic: String,
    sessionId: Int,
    handle: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onStartCall: (Int, String) -> Unit,
    onOpenSpecialist: (String) -> Unit,
) {
    Text("ChatThreadScreen", color = ellanexTextPrimary)
}

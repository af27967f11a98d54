package com.ellanex.app

import android.media.MediaPlayer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun CallScreen(
    sessionId: Int,
    title: String,
    onEnd: () -> Unit,
) {
    Text("CallScreen", color = ellanexTextPrimary)
}

fun stopRing(ringer: MediaPlayer?): Unit = TODO("stopRing")

package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the screen's name until the screen's own issue.
@Composable
fun LoginScreen(
    onRegister: () -> Unit,
    onForgot: () -> Unit,
    onLoggedIn: () -> Unit,
    onGuest: () -> Unit,
    socialMsg: String?,
    socialErr: String?,
) {
    Text("LoginScreen", color = ellanexTextPrimary)
}

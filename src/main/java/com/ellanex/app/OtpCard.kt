/*
 * Shows a card that collects a one-time code for the given email, shows an optional info line in
 * the success colour, and sends the trimmed code to onVerify. A null result from onVerify clears
 * the error. Any other string is shown in a banner under the code boxes. The Button and the
 * six-digit completion of OtpBoxes both go through the local submit(), which shares the remembered
 * code, busy and err state.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun OtpCard(
    email: String,
    info: String,
    onBack: () -> Unit,
    onVerify: suspend (String) -> String?,
) {
    // Remembered, so typed digits survive recomposition but are dropped when the card leaves the
    // composition.
    var code by remember { mutableStateOf("") }
    // True from the start of submit() until onVerify returns; it disables the button and swaps its
    // label for a spinner.
    var busy by remember { mutableStateOf(false) }
    // Holds the last onVerify result; a non-null value keeps the banner shown until the next
    // attempt.
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun submit() {
        // Needs at least four characters after trimming, so "12 " is rejected even though its raw
        // length is 3.
        if (busy || code.trim().length < 4) return
        // Set before the launch, so a second call made before the coroutine runs is ignored.
        busy = true
        // The scope is tied to this composable, so leaving the screen cancels a pending onVerify.
        scope.launch {
            // Each attempt replaces err, so a success (null) removes the banner from an earlier
            // failure.
            err = onVerify(code.trim())
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(ellanexGlassCard)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(20.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "رمز التحقق",
            color = ellanexTextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        if (info.isNotEmpty()) {
            Text(info, color = EllanexSuccess, fontSize = 14.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
        Text(email, color = ellanexTextSecondary, fontSize = 13.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())

        // Auto-submit only once all six digits are entered.
        OtpBoxes(value = code, onValueChange = { code = it }, onComplete = { if (code.length == 6) submit() })

        err?.let { ToastBanner(true, it) }

        Button(
            onClick = { submit() },
            enabled = !busy && code.length >= 4,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent),
        ) {
            if (busy) CircularProgressIndicator(modifier = Modifier.height(24.dp), color = Color.White, strokeWidth = 3.dp)
            else Text("تحقق", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // Back stays enabled while a verification is in flight.
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("رجوع", color = ellanexTextSecondary, fontSize = 14.sp)
        }
    }
}

/*
 * Shows the sign-in form and turns it into one AuthClient.login call. contactMode picks whether
 * the email field or the dial code and number are shown and sent as the contact. A submit is
 * checked locally first, then login runs in a coroutine. Success calls onLoggedIn; a thrown
 * message becomes err. While busy, the button is disabled and an overlay covers the form. Google
 * and Facebook hand sign-in to the browser, and the text buttons route to password reset, guest
 * entry or registration through the caller's callbacks.
 */
package com.ellanex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Navigation is left to the four callbacks. socialMsg and socialErr are outcome texts from a
 * social sign-in, and each shows as a banner above the form only when it is non-null.
 */
@Composable
fun LoginScreen(
    onRegister: () -> Unit,
    onForgot: () -> Unit,
    onLoggedIn: () -> Unit,
    onGuest: () -> Unit,
    socialMsg: String?,
    socialErr: String?,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Either "email" or "whatsapp", as on the registration screen.
    var contactMode by remember { mutableStateOf("email") }
    // The dial code is kept apart from the local number and joined with it by fullInternational
    // only on submit.
    var dialCode by remember { mutableStateOf("+20") }
    var email by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    // busy is set only after a submit passes the local checks, and it is reset when login returns
    // or throws.
    var busy by remember { mutableStateOf(false) }
    // Only one error shows at a time; each submit clears it before checking again.
    var err by remember { mutableStateOf<String?>(null) }

    // The provider's page opens in the browser; it comes back through MainActivity's deep link.
    fun social(provider: String) {
        // startActivity returns at once, and the screen keeps no state for the pending social
        // sign-in.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AuthClient.socialLoginUrl(provider))))
    }

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        GlowBackground()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))
            // A zero id means no logo resource was found, so the logo is left out, since 0 is
            // never a valid Android resource id.
            logoResId().takeIf { it != 0 }?.let { resId ->
                FloatingBox { Image(painterResource(resId), "وعيك", Modifier.size(100.dp)) }
            }
            Text("تسجيل الدخول", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ellanexTextPrimary,
                modifier = Modifier.padding(vertical = 20.dp))

            AuthModeToggle(true, {}, onRegister)
            Spacer(Modifier.height(16.dp))

            socialMsg?.let { ToastBanner(false, it); Spacer(Modifier.height(12.dp)) }
            socialErr?.let { ToastBanner(true, it); Spacer(Modifier.height(12.dp)) }

            GlassCard {
                // The label and the field both follow contactMode. Switching mode keeps the email
                // and the phone number in separate states, so switching back shows what was typed
                // before.
                FieldLabel(if (contactMode == "email") "البريد الإلكتروني" else "رقم الواتساب")
                if (contactMode == "email") {
                    PlainField(email, { email = it }, "example@mail.com", KeyboardType.Email, leadingRes = R.drawable.envelope,
                        trailing = {
                            IconButton({ contactMode = "whatsapp" }, Modifier.size(48.dp)) {
                                Icon(painterResource(R.drawable.whatsapp), "واتساب", Modifier.size(20.dp), tint = ellanexTextSecondary)
                            }
                        })
                } else {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CountryDialPicker(dialCode) { dialCode = it }
                        PlainField(phoneNumber, { phoneNumber = it }, "10xxxxxxxx", KeyboardType.Phone, Modifier.weight(1f), leadingRes = R.drawable.whatsapp,
                            trailing = {
                                IconButton({ contactMode = "email" }, Modifier.size(48.dp)) {
                                    Icon(painterResource(R.drawable.envelope), "البريد", Modifier.size(20.dp), tint = ellanexTextSecondary)
                                }
                            })
                    }
                }

                FieldLabel("كلمة المرور")
                PlainField(password, { password = it }, "••••••••", KeyboardType.Password, secret = !showPass,
                    trailing = {
                        IconButton({ showPass = !showPass }, Modifier.size(48.dp)) {
                            Icon(painterResource(if (showPass) R.drawable.eye_slash else R.drawable.eye),
                                if (showPass) "إخفاء كلمة المرور" else "إظهار كلمة المرور", Modifier.size(20.dp), tint = ellanexTextSecondary)
                        }
                    })

                err?.let { ToastBanner(true, it) }

                // The contact is either the trimmed email or the joined international number. A
                // result equal to the bare dial code, such as "+20" with no digits after it,
                // counts as missing. The password is sent as typed, and only an empty one is
                // refused.
                Button(
                    onClick = {
                        err = null
                        val contact = if (contactMode == "email") email.trim() else fullInternational(dialCode, phoneNumber)
                        if (contact.isEmpty() || contact == dialCode) { err = "بيانات التواصل ناقصة"; return@Button }
                        if (password.isEmpty()) { err = "اكتب كلمة المرور"; return@Button }
                        busy = true
                        scope.launch {
                            // Login runs in the screen's coroutine scope. onLoggedIn is reached
                            // only if login returns without throwing. An exception's message
                            // becomes err, and a generic sign-in failure text is used when it has
                            // none.
                            try {
                                AuthClient.login(contact, password)
                                onLoggedIn()
                            } catch (e: Exception) { err = e.message ?: "فشل تسجيل الدخول" }
                            // busy is reset on both outcomes, so the button is enabled again after
                            // a failed try.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp), enabled = !busy,
                    shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)
                ) {
                    // The spinner takes the label's place inside the same 54dp button, so the
                    // layout does not shift.
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("دخول", color = ellanexBg, fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = onForgot, Modifier.fillMaxWidth()) {
                    Text("نسيت كلمة المرور؟", color = ellanexAccentLight)
                }

                Text("أو تابع باستخدام", Modifier.fillMaxWidth(), color = ellanexTextSecondary, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each button passes the lowercase provider name that socialLoginUrl builds
                    // its address from.
                    SocialButton("Google", R.drawable.google_g, Modifier.weight(1f)) { social("google") }
                    SocialButton("Facebook", R.drawable.facebook_f, Modifier.weight(1f)) { social("facebook") }
                }
            }

            // Guest entry ignores everything typed into the form.
            TextButton(onClick = onGuest, Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text("الدخول كزائر", color = ellanexTextSecondary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(40.dp))
        }
        // The overlay is placed last in the Box, so it is drawn over the form while a login is in
        // flight.
        if (busy) BusyOverlay("جاري تسجيل الدخول...")
    }
}

@Composable
private fun SocialButton(label: String, iconRes: Int, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first and the 50dp height is added to it. That way the row's
    // weight(1f) splits the width evenly between the provider buttons.
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(50.dp), shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, ellanexGlassBorder), contentPadding = PaddingValues(horizontal = 8.dp)
    ) {
        // The content description is null because the text label beside the icon already names the
        // provider.
        Image(painterResource(iconRes), null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color.White)
    }
}

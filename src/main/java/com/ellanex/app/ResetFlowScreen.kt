/*
 * Runs a password reset as one composable state machine: the `step` string moves from request to
 * code to newpass to done, and a `when` on it picks which card to draw. The request card builds a
 * contact from the trimmed email or from the dial code plus phone number, asks AuthClient for a
 * reset code, and keeps that contact in resetContact. The code check and the final password reset
 * then reuse resetContact. resetPassword also needs otp, which is stored only after verifyResetOtp
 * succeeds, so the steps must run in that order. The shared busy flag disables buttons and shows
 * an overlay while a request or reset call is in flight.
 */
package com.ellanex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 3-step forget-password flow — request (email/whatsapp) → OTP → new password. */
@Composable
fun ResetFlowScreen(onBackToLogin: () -> Unit = {}) {
    // Any value other than request, code or newpass falls into the final else branch and shows the
    // success card; "done" is set only after resetPassword returns without throwing.
    var step by remember { mutableStateOf("request") } // request | code | newpass | done
    var contactMode by remember { mutableStateOf("email") } // email | whatsapp
    var dialCode by remember { mutableStateOf("+20") }
    var email by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    // Set only after a successful OTP request, so later steps use the contact the code was
    // actually sent to, even if the user goes back and edits email or phoneNumber without sending
    // again.
    var resetContact by remember { mutableStateOf("") }
    // Holds the code only once verifyResetOtp has accepted it; resetPassword sends this value
    // along with resetContact.
    var otp by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Set to true before each coroutine starts and cleared in finally, so the button re-enables on
    // both success and failure; enabled = !busy blocks a second tap meanwhile.
    var busy by remember { mutableStateOf(false) }
    // Null hides the error banner. Both the request and new-password cards read it, and the code
    // shown clears it only after a successful OTP request.
    var err by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf("") }
    // Coroutines launched here belong to this composition and are cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize().background(ellanexBg)) {
        GlowBackground()
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            // A resource id of 0 is treated as no logo, and the image is skipped.
            logoResId().takeIf { it != 0 }?.let { resId ->
                FloatingBox {
                    Image(painterResource(resId), "وعيك",
                        modifier = Modifier.size(100.dp))
                }
            }
            Text("استعادة كلمة المرور",
                modifier = Modifier.padding(vertical = 20.dp),
                color = ellanexTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)

            // In the code branch, the OtpCard callback returns null on success, after storing otp
            // and moving to newpass, or an error string on failure. It receives resetContact as
            // its email argument even when that contact is a phone number.
            when (step) {
                "request" -> GlassCard {
                    FieldLabel(if (contactMode == "email") "البريد الإلكتروني" else "رقم الواتساب")
                    // Switching contactMode keeps both email and phoneNumber in state, so toggling
                    // back restores what was typed.
                    if (contactMode == "email") {
                        PlainField(email, { email = it }, "example@mail.com",
                        keyboard = KeyboardType.Email,
                            leadingRes = R.drawable.envelope,
                            trailing = {
                                // switch to the WhatsApp contact mode
                                TextButton(onClick = { contactMode = "whatsapp" }) {
                                    Text("واتساب", color = ellanexAccent, fontSize = 12.sp)
                                }
                            })
                    } else {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CountryDialPicker(dialCode, { dialCode = it })
                            PlainField(phoneNumber, { phoneNumber = it }, "10xxxxxxxx",
                                keyboard = KeyboardType.Phone, modifier = Modifier.weight(1f),
                                leadingRes = R.drawable.whatsapp,
                                trailing = {
                                    // switch back to the email contact mode
                                    TextButton(onClick = { contactMode = "email" }) {
                                        Text("البريد", color = ellanexAccent, fontSize = 12.sp)
                                    }
                                })
                        }
                    }
                    err?.let { ToastBanner(isError = true, msg = it) }
                    // A WhatsApp contact is rejected when it equals the bare dial code, for
                    // example "+20" with no number. Blank input sets a mode-specific error instead
                    // of calling the server.
                    Button(onClick = {
                        val contact = if (contactMode == "email") email.trim() else fullInternational(dialCode, phoneNumber)
                        if (contact.isNotBlank() && contact != dialCode) {
                            busy = true; scope.launch {
                                try {
                                    // If this throws, none of the following assignments run, so
                                    // step stays on request and the catch shows the message.
                                    val r = AuthClient.requestResetOtp(contact)
                                    resetContact = contact
                                    err = null
                                    // The server's message is passed to OtpCard as info on the
                                    // next step.
                                    info = r.message
                                    // The step changes last, after resetContact and info are ready
                                    // for the code card.
                                    step = "code"
                                } catch (e: Exception) { err = e.message ?: "فشل إرسال الرمز" }
                                finally { busy = false }
                            }
                        } else err = if (contactMode == "email") "اكتب البريد الإلكتروني" else "اكتب رقم الواتساب"
                    }, enabled = !busy,
                        modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                        if (busy) CircularProgressIndicator(color = ellanexBg, modifier = Modifier.size(20.dp))
                        else Text("إرسال رمز التحقق", color = ellanexBg, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                    // Returns through the caller's callback; this screen resets none of its own
                    // state here.
                    TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
                        Text("← العودة لتسجيل الدخول", color = ellanexAccent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }

                "code" -> OtpCard(
                    email = resetContact, info = info,
                    onBack = { step = "request" },
                ) { code ->
                    try { AuthClient.verifyResetOtp(resetContact, code); otp = code; step = "newpass"; null }
                    catch (e: Exception) { e.message ?: "فشل التحقق" }
                }

                "newpass" -> GlassCard {
                    FieldLabel("كلمة المرور الجديدة")
                    PlainField(newPass, { newPass = it }, "••••••••", secret = true, keyboard = KeyboardType.Password)
                    FieldLabel("تأكيد كلمة المرور")
                    PlainField(confirm, { confirm = it }, "••••••••", secret = true, keyboard = KeyboardType.Password)
                    err?.let { ToastBanner(isError = true, msg = it) }
                    // Mismatch is checked before length: "abc" and "abd" give the mismatch error,
                    // while "abc" and "abc" give the length error. Two empty fields fail the
                    // length check because 0 < 8.
                    Button(onClick = {
                        if (newPass != confirm) err = "كلمات المرور غير متطابقة!"
                        else if (newPass.length < 8) err = "كلمة المرور 8 أحرف على الأقل"
                        else { busy = true; scope.launch {
                            // Uses resetContact and otp from the earlier steps; if the call
                            // throws, the screen stays on newpass with the error shown.
                            try { AuthClient.resetPassword(resetContact, otp, newPass); step = "done" }
                            catch (e: Exception) { err = e.message ?: "فشل تغيير كلمة المرور" }
                            finally { busy = false }
                        } }
                    }, enabled = !busy,
                        modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                        if (busy) CircularProgressIndicator(color = ellanexBg, modifier = Modifier.size(20.dp))
                        else Text("تغيير كلمة المرور", color = ellanexBg, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                    // Leaves the flow before the password is saved; otp and resetContact stay in
                    // this composable's state.
                    TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
                        Text("← العودة لتسجيل الدخول", color = ellanexAccent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }

                else -> GlassCard {
                    // The else branch is reached through step "done" after a successful reset.
                    Text("تم حفظ كلمة المرور بنجاح",
                        modifier = Modifier.fillMaxWidth(), color = EllanexSuccess,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Button(onClick = onBackToLogin,
                        modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                        Text("تسجيل الدخول", color = ellanexBg, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
        // Drawn after the Column inside the Box, so it covers the cards. Only the request and
        // new-password coroutines set busy; the OtpCard callback does not.
        if (busy) BusyOverlay("جاري التنفيذ...")
    }
}

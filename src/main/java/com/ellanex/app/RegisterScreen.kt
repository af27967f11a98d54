/*
 * RegisterScreen is a Compose registration form. It collects a name, one contact (an email, or a
 * WhatsApp number with a dial code), gender, date of birth, address and a confirmed password,
 * checks them locally, and submits them through AuthClient.register in a coroutine. All form state
 * lives in remembered variables inside RegisterScreen, and a when block shows one of three stages:
 * the form, an OTP card once the register call sets otpEmail, and a success card once
 * completeRegistration returns without throwing. The date of birth is held as UTC epoch millis and
 * formatted into a yyyy-MM-dd string that is both shown and sent. PlainField is the single-line
 * input used by every text field on the form.
 */
package com.ellanex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The opt-in is required because DatePicker, DatePickerDialog and rememberDatePickerState are
 * experimental Material 3 APIs; onBackToLogin defaults to a no-op and is wired to the success
 * button and the bottom text button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(onBackToLogin: () -> Unit = {}) {
    // The scope is bound to this composition, so a register request still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Holds exactly "email" or "whatsapp"; it is compared as a string in several branches and also
    // sent as contactType, so both spellings must stay in step everywhere.
    var contactMode by remember { mutableStateOf("email") }
    var dialCode by remember { mutableStateOf("+20") }
    // The email and the phone number are kept separately and survive mode switches; on submit only
    // the one that matches contactMode is read.
    var email by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    // API value stays male/female; UI labels ذكر / أنثى
    var gender by remember { mutableStateOf("male") }
    // Date of Birth: default 2000-01-01 UTC
    var dobMillis by remember {
        // Month 0 is January, and the millisecond field is cleared separately because the
        // six-argument set leaves it as captured by getInstance; the result is midnight UTC,
        // 946684800000 ms, which dobStr formats as 2000-01-01.
        mutableStateOf(
            java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
                set(2000, 0, 1, 0, 0, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }.timeInMillis
        )
    }
    // Setting this true adds the date dialog to the composition; each button path sets it back to
    // false.
    var showDobPicker by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // While true, this disables the submit button, swaps its label for a spinner and shows the
    // overlay; it returns to false after the request in every non-crashing path.
    var busy by remember { mutableStateOf(false) }
    // Null means no error banner is shown; each submit press clears it before validating.
    var err by remember { mutableStateOf<String?>(null) }

    // OTP step
    var otpEmail by remember { mutableStateOf("") }
    // The server message from the register response is passed to OtpCard, or an empty string when
    // the response has none.
    var otpInfo by remember { mutableStateOf("") }
    // This becomes true only after onVerify succeeds, and it is checked before otpEmail, so the
    // success card wins even though otpEmail stays set.
    var done by remember { mutableStateOf(false) }

    // The formatter is rebuilt only when dobMillis changes. It is formatted in UTC to match how
    // the millis were built, because in a zone behind UTC, 946684800000 would print as 1999-12-31.
    val dobStr = remember(dobMillis) {
        // yyyy-MM-dd in UTC
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(Date(dobMillis))
    }

    // Date picker dialog (Material 3)
    if (showDobPicker) {
        // The picker state is created only while the dialog is open, so each opening starts from
        // the current dobMillis and a cancelled pick leaves it untouched.
        val ds = rememberDatePickerState(initialSelectedDateMillis = dobMillis)
        // Confirm copies the selection only when it is non-null, so confirming with nothing
        // selected keeps the previous date.
        DatePickerDialog(
            onDismissRequest = { showDobPicker = false },
            confirmButton = { TextButton(onClick = { ds.selectedDateMillis?.let { dobMillis = it }; showDobPicker = false }) { Text("موافق") } },
            dismissButton = { TextButton(onClick = { showDobPicker = false }) { Text("إلغاء") } }
        ) { DatePicker(state = ds) }
    }

    // The children stack in order: the glow layer, the scrolling content, and last the busy
    // overlay, which therefore draws on top of everything.
    Box(
        modifier = Modifier.fillMaxSize().background(ellanexBg),
        contentAlignment = Alignment.TopStart
    ) {
        GlowBackground()
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))
            // A resource id of 0 is never a valid Android resource, so takeIf skips the logo
            // entirely when logoResId reports none.
            logoResId().takeIf { it != 0 }?.let { resId ->
                FloatingBox {
                    Image(painterResource(resId), "وعيك", Modifier.size(100.dp))
                }
            }
            Text("إنشاء حساب جديد", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                color = ellanexTextPrimary, modifier = Modifier.padding(vertical = 20.dp))

            AuthModeToggle(false, onBackToLogin, {})
            Spacer(Modifier.height(16.dp))

            // Branch order defines the flow: success first, then OTP entry while otpEmail is
            // non-empty, otherwise the form.
            when {
                done -> {
                    GlassCard {
                        ToastBanner(false, "تم إنشاء حسابك بنجاح")
                        Button(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth().height(54.dp),
                            shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)
                        ) { Text("الذهاب لتسجيل الدخول") }
                    }
                }

                otpEmail.isNotEmpty() -> {
                    // onVerify returns null on success and an error string on failure; success
                    // sets done, which recomposes into the success card.
                    OtpCard(
                        email = otpEmail,
                        info = otpInfo,
                        onBack = { otpEmail = "" },
                        onVerify = { code ->
                            try { AuthClient.completeRegistration(otpEmail, code); done = true; null }
                            catch (ex: Exception) { ex.message ?: "فشل التحقق" }
                        }
                    )
                }

                else -> {
                    GlassCard {
                        FieldLabel("الاسم الكامل (بالإنجليزي)")
                        PlainField(name, { name = it }, "John Doe", KeyboardType.Text, leadingRes = R.drawable.user, textStyle = TextStyle(textAlign = TextAlign.Start))

                        // The label, the field and its trailing icon all follow contactMode; each
                        // trailing icon switches to the other mode.
                        FieldLabel(if (contactMode == "email") "البريد الإلكتروني" else "رقم الواتساب")
                        if (contactMode == "email") {
                            PlainField(email, { email = it }, "example@mail.com", KeyboardType.Email, leadingRes = R.drawable.envelope,
                                trailing = {
                                    IconButton({ contactMode = "whatsapp" }, Modifier.size(48.dp)) {
                                        Icon(painterResource(R.drawable.whatsapp), null, Modifier.size(20.dp), tint = ellanexTextSecondary)
                                    }
                                }, textStyle = TextStyle(textAlign = TextAlign.Start))
                        } else {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                CountryDialPicker(selectedDial = dialCode, onSelect = { dialCode = it })
                                // weight(1f) gives the phone field whatever row width the dial
                                // picker leaves, and PlainField then appends fillMaxWidth within
                                // that share.
                                PlainField(phoneNumber, { phoneNumber = it }, "10xxxxxxxx", KeyboardType.Phone, Modifier.weight(1f), leadingRes = R.drawable.whatsapp,
                                    trailing = {
                                        IconButton({ contactMode = "email" }, Modifier.size(48.dp)) {
                                            Icon(painterResource(R.drawable.envelope), null, Modifier.size(20.dp), tint = ellanexTextSecondary)
                                        }
                                    })
                            }
                        }

                        FieldLabel("الجنس")
                        // Acts as a two-segment control: each ModeToggle compares its own value
                        // with gender and writes its value back on tap, and both take equal width.
                        Row(
                            Modifier.fillMaxWidth().clip(CircleShape).background(Color.White.copy(alpha = 0.04f)).padding(3.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            ModeToggle("ذكر", "male", gender, Modifier.weight(1f)) { gender = it }
                            ModeToggle("أنثى", "female", gender, Modifier.weight(1f)) { gender = it }
                        }

                        FieldLabel("تاريخ الميلاد")
                        // This read-only box shows dobStr. clickable comes before padding, so the
                        // whole padded area opens the picker.
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ellanexFieldBg)
                                .border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp))
                                .clickable { showDobPicker = true }.padding(16.dp)
                        ) { Text(dobStr, Modifier.fillMaxWidth(), color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center) }

                        FieldLabel("محل الإقامة")
                        PlainField(address, { address = it }, "المدينة، الدولة", KeyboardType.Text, leadingRes = R.drawable.location_dot)

                        FieldLabel("كلمة المرور")
                        // secret is the inverse of showPass, so the field is masked until the eye
                        // icon is tapped.
                        PlainField(password, { password = it }, "••••••••", KeyboardType.Password, secret = !showPass,
                            trailing = {
                                IconButton({ showPass = !showPass }, Modifier.size(48.dp)) {
                                    Icon(painterResource(if (showPass) R.drawable.eye_slash else R.drawable.eye), null, Modifier.size(20.dp), tint = ellanexTextSecondary)
                                }
                            })
                        StrengthMeter(password)
                        FieldLabel("تأكيد كلمة المرور")
                        PlainField(confirm, { confirm = it }, "••••••••", KeyboardType.Password, secret = !showConfirm,
                            trailing = {
                                IconButton({ showConfirm = !showConfirm }, Modifier.size(48.dp)) {
                                    Icon(painterResource(if (showConfirm) R.drawable.eye_slash else R.drawable.eye), null, Modifier.size(20.dp), tint = ellanexTextSecondary)
                                }
                            })

                        err?.let { ToastBanner(true, it) }

                        // Checks run in a fixed order, and the first failure sets err and stops.
                        // For example, a name "Ann" with "abc" and "abcd" reports the mismatch,
                        // not the length.
                        Button(
                            onClick = {
                                err = null
                                when {
                                    name.isBlank() -> { err = "اكتب الاسم"; return@Button }
                                    password != confirm -> { err = "كلمات المرور غير متطابقة!"; return@Button }
                                    // length counts UTF-16 chars, so eight characters outside the
                                    // Basic Multilingual Plane count as sixteen.
                                    password.length < 8 -> { err = "كلمة المرور 8 أحرف على الأقل"; return@Button }
                                }
                                val contact = if (contactMode == "email") email.trim() else {
                                    // In email mode the input is trimmed, so an entry of only
                                    // spaces becomes empty and fails the next check.
                                    fullInternational(dialCode, phoneNumber)
                                }
                                if (contact.isEmpty()) { err = "بيانات التواصل ناقصة"; return@Button }
                                if (address.isBlank()) { err = "اكتب محل الإقامة"; return@Button }
                                busy = true
                                scope.launch {
                                    try {
                                        // Phone sign-ups register with a placeholder email; whatsapp is only sent in whatsapp mode
                                        val regEmail = if (contactMode == "email") contact else "${contact}@phone.example"
                                        // The whatsapp field is sent blank in email mode, and the
                                        // contact goes only into the email field.
                                        val regWhatsapp = if (contactMode == "whatsapp") contact else ""
                                        // The name and address are trimmed, the password is sent
                                        // exactly as typed, and the date is the UTC yyyy-MM-dd
                                        // string.
                                        val r = AuthClient.register(
                                            AuthClient.RegisterParams(
                                                name = name.trim(), email = regEmail, whatsapp = regWhatsapp,
                                                password = password, address = address.trim(), dateOfBirth = dobStr,
                                                gender = gender, contactType = contactMode
                                            )
                                        )
                                        // The email the server returns is preferred for the OTP
                                        // step, falling back to the submitted contact; setting it
                                        // switches the stage to the OTP card.
                                        otpEmail = r.email ?: contact
                                        otpInfo = r.message ?: ""
                                    } catch (ex: Exception) { err = ex.message ?: "فشل إنشاء الحساب" }
                                    // This runs after both success and a caught failure, so the
                                    // button re-enables and the overlay disappears either way.
                                    busy = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(54.dp), enabled = !busy,
                            shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)
                        ) {
                            // The spinner replaces the label while busy; enabled is also false
                            // then, so repeated taps cannot start a second request.
                            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            else Text("إنشاء الحساب", fontWeight = FontWeight.Bold)
                        }
                        TextButton(onClick = onBackToLogin, Modifier.fillMaxWidth()) {
                            Text("عندك حساب؟ ", color = ellanexTextSecondary)
                            Text("سجّل الدخول", color = ellanexAccentLight, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            Spacer(Modifier.height(40.dp))
        }
        // It is placed after the column inside the Box so it covers the form while the request
        // runs.
        if (busy) BusyOverlay("جاري إنشاء الحساب...")
    }
}

// Single-line outlined field with optional leading icon, trailing slot and password masking
@Composable
fun PlainField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    leadingRes: Int? = null,
    trailing: (@Composable () -> Unit)? = null,
    textStyle: TextStyle = TextStyle.Default
) {
    // fillMaxWidth is appended to the caller's modifier, and the text colour is forced to white
    // over the caller's style while its alignment is kept. With leadingRes null, leadingIcon is
    // null, so no icon slot is reserved. Password masking changes only the display; onChange still
    // receives the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = textStyle.copy(color = Color.White),
        placeholder = { Text(hint, color = ellanexTextSecondary.copy(alpha = 0.6f)) },
        leadingIcon = leadingRes?.let { res ->
            { Icon(painterResource(res), null, Modifier.size(20.dp), tint = ellanexTextSecondary) }
        },
        trailingIcon = trailing,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = fieldColors()
    )
}

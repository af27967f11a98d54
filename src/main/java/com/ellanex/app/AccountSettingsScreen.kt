/*
 * Loads the signed-in user's profile into editable fields, saves the changes, and offers logout
 * and account deletion. A one-time effect checks for a guest, fills the per-field state holders
 * and then sets loaded; until then only the header and a spinner draw. The field holders, busy,
 * msg and msgOk are passed as State objects to saveProfile, and the dialog flags to deleteAccount,
 * so those helpers share them with this screen. Logout and deletion both wrap their navigation
 * callback so the chat socket is closed and reopened before it runs.
 */
package com.ellanex.app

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.cupertino.CupertinoSwitch
import kotlinx.coroutines.launch

// Edit one's details, log out, or delete the account. A deleted account goes back to sign-in;
// a logout goes on as a guest.
@Composable
fun AccountSettingsScreen(
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // True while a save runs: the save button is disabled and shows a spinner instead of its
    // label.
    val busy = remember { mutableStateOf(false) }
    // msg is the banner text, hidden while null; ToastBanner gets the negation of msgOk, so the
    // default false passes true as its first argument.
    val msg = remember { mutableStateOf<String?>(null) }
    val msgOk = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val whatsapp = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    // The profile load never fills this, so it starts false each time the screen opens.
    val marketingConsent = remember { mutableStateOf(false) }
    val specialization = remember { mutableStateOf("") }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteBusy = remember { mutableStateOf(false) }
    // These two are plain delegated values, unlike the holders above, because no helper receives
    // them.
    var isSpecialist by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // The chat socket still speaks for the old user; it connects again as whoever is left.
    fun reconnectThen(next: () -> Unit): () -> Unit = { ChatWs.close(); ChatWs.open(); next() }

    LaunchedEffect(Unit) {
        // A guest is sent to sign-in and the effect returns before loaded is set, so the spinner
        // stays up.
        if (HomeApi.me().guest) { onNeedLogin(); return@LaunchedEffect }
        val p = HomeApi.fetchEnhancedProfile()
        name.value = p.name; email.value = p.email; bio.value = p.bio; whatsapp.value = p.whatsapp
        address.value = p.address; age.value = p.age; gender.value = p.gender
        // Trainees count as specialists here; a role of "trainee" shows the specialization field
        // and triggers the extra request below.
        isSpecialist = p.role == "specialist" || p.role == "trainee"
        // Specialization comes from a second request keyed by the profile id as a string; a null
        // user or field leaves it empty.
        if (isSpecialist) specialization.value = HomeApi.userEnhanced(p.id.toString())?.specialization.orEmpty()
        // Set last, so the form first draws with every field already filled.
        loaded = true
    }

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        GlowBackground()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { AppIcon(ArrowIcon(true), "رجوع", modifier = Modifier.mirrorRtl()) }
                Text("إعدادات الحساب", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // Until loading finishes, return@Column skips the form, logout and delete buttons,
            // leaving only the header and a spinner.
            if (!loaded) {
                CircularProgressIndicator(Modifier.padding(40.dp).align(Alignment.CenterHorizontally), color = ellanexAccent)
                return@Column
            }
            GlassCard {
                FieldLabel("الاسم")
                PlainField(name.value, { name.value = it }, "الاسم الكامل", KeyboardType.Text, leadingRes = R.drawable.user)
                FieldLabel("البريد الإلكتروني")
                PlainField(email.value, { email.value = it }, "example@mail.com", KeyboardType.Email, leadingRes = R.drawable.envelope)
                FieldLabel("نبذة عنك")
                PlainField(bio.value, { bio.value = it }, "اكتب نبذة قصيرة", KeyboardType.Text)
                FieldLabel("رقم الواتساب")
                PlainField(whatsapp.value, { whatsapp.value = it }, "+20xxxxxxxxxx", KeyboardType.Phone, leadingRes = R.drawable.whatsapp)
                FieldLabel("العنوان")
                PlainField(address.value, { address.value = it }, "المدينة، الدولة", KeyboardType.Text, leadingRes = R.drawable.location_dot)
                FieldLabel("العمر")
                PlainField(age.value, { age.value = it }, "مثال: 28", KeyboardType.Number)
                FieldLabel("الجنس")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Gender takes only "male" or "female"; any other loaded value leaves both
                    // chips unselected until one is tapped.
                    FilterChip("ذكر", gender.value == "male") { gender.value = "male" }
                    FilterChip("أنثى", gender.value == "female") { gender.value = "female" }
                }
                // The field is hidden for other roles, but saveProfile still receives the
                // specialization holder, which stays empty for them.
                if (isSpecialist) {
                    FieldLabel("التخصص")
                    PlainField(specialization.value, { specialization.value = it }, "مثال: علاج القلق", KeyboardType.Text)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("أوافق على تلقي العروض والرسائل التسويقية", Modifier.weight(1f), color = ellanexTextSecondary, fontSize = 13.sp)
                    CupertinoSwitch(marketingConsent.value, { marketingConsent.value = it })
                }
                msg.value?.let { ToastBanner(!msgOk.value, it) }
                Button(
                    onClick = {
                        scope.launch {
                            // Each tap launches saveProfile on the screen's scope with every field
                            // holder; the button's enabled flag blocks taps while busy is true.
                            saveProfile(onNeedLogin, busy, msg, name, email, bio, whatsapp, address, age, gender,
                                marketingConsent, specialization, msgOk)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !busy.value,
                    shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)
                ) {
                    if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("حفظ التعديلات", color = ellanexBg, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            // Logout has no busy guard; onLoggedOut runs only after the socket is closed and
            // reopened.
            OutlinedButton(
                onClick = { scope.launch { logoutAndNotify(reconnectThen(onLoggedOut)) } },
                modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp)
            ) { Text("تسجيل الخروج", color = Color.White) }
            Spacer(Modifier.height(10.dp))
            // This only opens the confirmation dialog; nothing is deleted until its confirm button
            // is pressed.
            TextButton({ showDeleteConfirm.value = true }, Modifier.fillMaxWidth()) {
                Text("حذف الحساب", color = EllanexError, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showDeleteConfirm.value) {
        // While deleteBusy is true, outside taps and the cancel button do nothing; deleteAccount
        // receives both flags, so it can close the dialog or re-enable it.
        AlertDialog(
            onDismissRequest = { if (!deleteBusy.value) showDeleteConfirm.value = false },
            title = { Text("حذف الحساب نهائيًا؟") },
            text = { Text("سيتم حذف حسابك وكل بياناته ولن تتمكن من الدخول به مرة أخرى.") },
            confirmButton = {
                TextButton({
                    // Set on the click itself, before the coroutine starts, so the confirm button
                    // disables without waiting for deleteAccount to begin.
                    deleteBusy.value = true
                    // deleteAccount also gets msg and msgOk for the banner, and a wrapped
                    // onNeedLogin that reconnects the socket before returning to sign-in.
                    scope.launch { deleteAccount(showDeleteConfirm, msg, msgOk, deleteBusy, reconnectThen(onNeedLogin)) }
                }, enabled = !deleteBusy.value) { DeleteButtonLabel(deleteBusy) }
            },
            dismissButton = { TextButton({ showDeleteConfirm.value = false }, enabled = !deleteBusy.value) { Text("إلغاء") } },
        )
    }
}

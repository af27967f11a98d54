/*
 * Compose building blocks for the sign-in screens: a dial-code dropdown, a two-option mode switch,
 * a password strength meter, a six-box code input and shared outlined-field colors, plus helpers
 * for the logo and for joining a dial code to a number. Only CountryDialPicker keeps state of its
 * own, the open flag of its menu. Every other part shows the value it is given and reports changes
 * through callbacks, so the caller owns the state and must pass the new value back for the display
 * to change. AuthModeToggle turns its boolean into the string value and selection that ModeToggle
 * compares.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* Parts of the sign-in screens. */

// The app's logo; 0 would mean there is none.
fun logoResId(): Int = R.drawable.ic_launcher_foreground

// A WhatsApp number in full international form: the dial code, then the digits without the
// leading zeros. With no number it is the dial code alone.
fun fullInternational(dial: String, phone: String): String = dial + phone.filter { it.isDigit() }.trimStart('0')

/**
 * Shown in this order in the picker menu; each entry's code is the string passed to onSelect.
 */
private val countryDials = listOf(
    CountryDial("مصر", "+20"), CountryDial("السعودية", "+966"), CountryDial("الإمارات", "+971"),
    CountryDial("الكويت", "+965"), CountryDial("قطر", "+974"), CountryDial("البحرين", "+973"),
    CountryDial("عُمان", "+968"), CountryDial("الأردن", "+962"), CountryDial("العراق", "+964"),
    CountryDial("المغرب", "+212"), CountryDial("الجزائر", "+213"), CountryDial("تونس", "+216"),
    CountryDial("ليبيا", "+218"), CountryDial("السودان", "+249"), CountryDial("لبنان", "+961"),
)

/**
 * Shows selectedDial exactly as given, even if it is not one of countryDials. Picking an entry
 * reports its code and closes the menu; the shown text changes only when the caller passes the new
 * code back.
 */
@Composable
fun CountryDialPicker(selectedDial: String, onSelect: (String) -> Unit) {
    // Held with remember, so the menu's open state is not saved across configuration changes.
    var open by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier.clip(RoundedCornerShape(16.dp)).background(ellanexFieldBg)
                .border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp)).clickable { open = true }
                .padding(horizontal = 14.dp, vertical = 18.dp)
        ) { Text(selectedDial, color = Color.White, fontSize = 15.sp) }
        // Dismissing the menu, for example by tapping outside it, closes it without calling
        // onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            countryDials.forEach { c ->
                DropdownMenuItem(text = { Text("${c.name} ${c.code}") }, onClick = { onSelect(c.code); open = false })
            }
        }
    }
}

// The sign-in / new-account switch at the top of the sign-in screens.
@Composable
fun AuthModeToggle(isLogin: Boolean, onLogin: () -> Unit, onRegister: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(CircleShape).background(Color.White.copy(alpha = 0.04f)).padding(3.dp)) {
        // Both options get the same selection string built from isLogin, so exactly one is
        // highlighted. The lambda ignores the value ModeToggle passes and just calls onLogin or
        // onRegister, and tapping the option that is already selected still calls it.
        ModeToggle("تسجيل الدخول", "login", if (isLogin) "login" else "register", Modifier.weight(1f)) { onLogin() }
        ModeToggle("حساب جديد", "register", if (isLogin) "login" else "register", Modifier.weight(1f)) { onRegister() }
    }
}

// One option of a two-way switch; it is highlighted while selected equals its value.
@Composable
fun ModeToggle(label: String, value: String, selected: String, modifier: Modifier = Modifier, onSelect: (String) -> Unit) {
    // Plain string equality: an option counts as selected only if selected matches its value
    // exactly.
    val on = value == selected
    Box(
        modifier.clip(CircleShape).background(if (on) ellanexAccent else Color.Transparent)
            .clickable { onSelect(value) }.padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The selected label is drawn in the background color so it reads against the accent fill.
        Text(label, color = if (on) ellanexBg else ellanexTextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

// Four bars for length, mixed case, digits and symbols.
@Composable
fun StrengthMeter(password: String) {
    // Nothing at all is drawn for an empty password, not even empty bars.
    if (password.isEmpty()) return
    // Each check adds one, so the score runs from 0 to 4. For example, "Abcdefg1" passes length,
    // mixed case and digit but not symbol, which gives 3. Any character that is neither a letter
    // nor a digit, a space included, counts as a symbol.
    val score = listOf(
        password.length >= 8,
        password.any { it.isUpperCase() } && password.any { it.isLowerCase() },
        password.any { it.isDigit() },
        password.any { !it.isLetterOrDigit() },
    ).count { it }
    // A score of 0 or 1 is weak, 2 is medium, and 3 or 4 is strong. "abc" scores 0: it shows the
    // weak label with no bar filled.
    val (label, color) = when {
        score <= 1 -> "ضعيفة" to EllanexError
        score <= 2 -> "متوسطة" to Color(0xFFF59E0B)
        else -> "قوية" to EllanexSuccess
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first score bars take the level's color and the rest stay border-colored, so a
            // score of 2 fills bars 0 and 1.
            repeat(4) { i ->
                Box(Modifier.weight(1f).height(4.dp).clip(CircleShape).background(if (i < score) color else ellanexGlassBorder))
            }
        }
        Text("قوة كلمة المرور: $label", color = color, fontSize = 12.sp)
    }
}

/**
 * Overrides only the border, container and cursor colors; every other field color keeps the
 * Material default.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = ellanexAccent,
    unfocusedBorderColor = ellanexGlassBorder,
    focusedContainerColor = ellanexFieldBg,
    unfocusedContainerColor = ellanexFieldBg,
    cursorColor = ellanexAccent,
)

// Six boxes for a six-digit code; only digits are taken, and a full code calls onComplete.
@Composable
fun OtpBoxes(value: String, onValueChange: (String) -> Unit, onComplete: () -> Unit) {
    // Each edit is reduced to its digits and cut to six before it is reported. Pasting "12-34 567"
    // reports "123456" and calls onComplete. onComplete runs on every change that leaves six
    // digits, including one where a seventh digit is typed and then cut off.
    BasicTextField(
        value = value,
        onValueChange = { v ->
            val code = v.filter { it.isDigit() }.take(6)
            onValueChange(code)
            if (code.length == 6) onComplete()
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The digits are drawn by these boxes from value. The box at index value.length,
                // the next one to fill, gets the accent border. Once six digits are in, index 6
                // matches no box, so none is highlighted.
                repeat(6) { i ->
                    Box(
                        Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(12.dp)).background(ellanexFieldBg)
                            .border(1.dp, if (i == value.length) ellanexAccent else ellanexGlassBorder, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text(value.getOrNull(i)?.toString() ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    )
}

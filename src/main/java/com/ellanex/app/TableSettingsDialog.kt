/*
 * Edits the signed-in specialist's own schedule and clinic-booking settings in a full-screen
 * dialog. On opening, it fills state holders from the typed settings call, then reads the
 * remaining fields from the raw JSON of the same endpoint. Each section composable edits the
 * holders it is given. Saving checks the work hours, builds one JSON body from all holders, and
 * posts it with a CSRF token. A "success" status closes the dialog; anything else shows a message.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * With `matches`, the whole string must fit, but only the shape is checked, so "2026-13-45"
 * passes.
 */
private val dateRegex = Regex("\\d{4}-\\d{2}-\\d{2}")

/**
 * A titled, bordered card that stacks its content below the title.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ellanexGlassCard)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = ellanexTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** One's own schedule: work hours, breaks, days and dates off, client gender, clinic booking; applied now or from a date. */
@Composable
fun TableSettingsDialog(onDismiss: () -> Unit) {
    // Used only by `save`.
    val scope = rememberCoroutineScope()
    // False shows a spinner instead of the sections. It becomes true even when the raw fetch
    // fails.
    var loaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Hours are held as text such as "09:00". Only the part before the colon is read back on save.
    val workStart = remember { mutableStateOf("") }
    val workEnd = remember { mutableStateOf("") }
    val breaks = remember { mutableStateOf<List<String>>(emptyList()) }
    val weeklyOffs = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val specificDateOffs = remember { mutableStateOf<List<String>>(emptyList()) }
    // The span in days used when adding a closed period, shared with ClosedPeriodContent together
    // with the date list.
    val blockSpanDays = remember { mutableStateOf(7) }
    val newDateOff = remember { mutableStateOf("") }
    val genderPref = remember { mutableStateOf("both") }
    // Handed to the clinic section only and not included in the saved body.
    val autoLocated = remember { mutableStateOf(false) }
    val clinicLat = remember { mutableStateOf("") }
    val clinicLng = remember { mutableStateOf("") }
    val offlineEnabled = remember { mutableStateOf(false) }
    val clinicAddress = remember { mutableStateOf("") }
    // "now" is the default. applyFrom is always sent, even though its field shows only for
    // "from_date".
    val applyMode = remember { mutableStateOf("now") }
    val applyFrom = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // The page that opens this dialog has loaded the signed-in user, whose id HomeApi keeps.
        val userId = HomeApi.cachedUserId.toString()
        // This call sits outside the try, so only a failure of the second fetch is tolerated.
        val s = HomeApi.specialistSettings(userId)
        // For example, a start hour of 9 becomes "09:00".
        workStart.value = "%02d:00".format(s.workStart); workEnd.value = "%02d:00".format(s.workEnd)
        breaks.value = s.breaks; weeklyOffs.value = s.weekOffs
        offlineEnabled.value = s.offlineBookingEnabled; clinicAddress.value = s.clinicAddress
        // The rest of the settings are not in HomeApi.SpecialistSettings; they come from the same answer.
        try {
            // The user id is URL-encoded into the query. A missing "settings" object yields an
            // empty one, so every field below falls back.
            val raw = HomeApi.get("/app/Api/get_specialist_settings.php?user=" + URLEncoder.encode(userId, "UTF-8"))
                .optJSONObject("settings") ?: JSONObject()
            // The date list is replaced only when the answer has a date_offs array.
            raw.optJSONArray("date_offs")?.let { a -> specificDateOffs.value = (0 until a.length()).map { a.optString(it) } }
            genderPref.value = HomeApi.optStr(raw, "gender_pref").ifEmpty { "both" }
            clinicLat.value = HomeApi.optStr(raw, "clinic_lat"); clinicLng.value = HomeApi.optStr(raw, "clinic_lng")
        } catch (_: Exception) {}
        loaded = true
    }

    // Launches and returns the job. Validation failures return before busy is set.
    fun save() = scope.launch {
        // For example, "09:30" gives 9 and the minutes are dropped, while text without a number
        // gives null.
        val start = workStart.value.substringBefore(':').trim().toIntOrNull()
        val end = workEnd.value.substringBefore(':').trim().toIntOrNull()
        // The end hour must be strictly after the start, so start 9 and end 9 is rejected.
        if (start == null || end == null || end <= start) { msg = "ساعات الدوام غير صحيحة"; return@launch }
        busy = true; msg = null
        try {
            // Weekly offs are sorted before sending, and offline booking is sent as 1 or 0.
            val body = JSONObject()
                .put("work_start", start).put("work_end", end)
                .put("breaks", JSONArray(breaks.value)).put("week_offs", JSONArray(weeklyOffs.value.sorted()))
                .put("date_offs", JSONArray(specificDateOffs.value)).put("gender_pref", genderPref.value)
                .put("offline_booking_enabled", if (offlineEnabled.value) 1 else 0).put("clinic_address", clinicAddress.value.trim())
                .put("clinic_lat", clinicLat.value.trim()).put("clinic_lng", clinicLng.value.trim())
                .put("apply_mode", applyMode.value).put("apply_from", applyFrom.value.trim())
            val res = HomeApi.postJson("/app/Api/save_specialist_settings.php", body, HomeApi.csrf())
            // Only a status of "success" closes the dialog. Otherwise the server's message is
            // shown, or a default when it is empty.
            if (HomeApi.optStr(res, "status") == "success") onDismiss()
            else msg = HomeApi.optStr(res, "message").ifEmpty { "تعذر حفظ الإعدادات" }
        } catch (e: Exception) {
            msg = if (e is HomeApi.AuthRequired) "انتهت الجلسة، سجّل الدخول مجدداً" else e.message ?: "تعذر حفظ الإعدادات"
        }
        // This is also reached after the dialog was dismissed on success.
        busy = false
    }

    // Turning off the platform width lets the dialog span the screen minus its padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(ellanexBg)
                .border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("إعدادات الجدول", color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (!loaded) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellanexAccent) }
            } else Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SettingsSection("ساعات العمل") { WorkHoursSettingsContent(workStart, workEnd)() }
                SettingsSection("فترات الراحة") { TableBreaksContent(breaks)() }
                SettingsSection("أيام الإجازة الأسبوعية") { WeeklyOffsSettingsContent(scheduleDayNames, weeklyOffs) }
                SettingsSection("أيام إجازة محددة وفترات مغلقة") {
                    // Each date gets its own delete icon. The index it captures is the row's
                    // position at the time of drawing.
                    specificDateOffs.value.forEachIndexed { idx, d ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Delete, "حذف", tint = Color.Red, modifier = Modifier.size(18.dp).clickable {
                                // Removes only that position, so equal strings elsewhere would
                                // survive.
                                specificDateOffs.value = specificDateOffs.value.filterIndexed { i, _ -> i != idx }
                            })
                            Text(d, color = Color.White, fontSize = 12.sp)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { SettingsInputMini(value = newDateOff.value, onValueChange = { newDateOff.value = it }) }
                        // The input is trimmed, must match the date shape and must not already be
                        // listed. For example, " 2026-12-31" is added and the field is cleared,
                        // while a duplicate shows the same format message.
                        TextButton(onClick = {
                            val d = newDateOff.value.trim()
                            if (d.matches(dateRegex) && d !in specificDateOffs.value) { specificDateOffs.value = specificDateOffs.value + d; newDateOff.value = "" }
                            else msg = "اكتب التاريخ بصيغة 2026-12-31"
                        }) { Text("+ إضافة يوم", color = ellanexAccent, fontSize = 12.sp) }
                    }
                    // Closed periods are written into the same date list.
                    ClosedPeriodContent(blockSpanDays, specificDateOffs)()
                }
                SettingsSection("الجنس المفضل للعملاء") { TableSettingsGenderOptions(genderPref) }
                SettingsSection("الحجز في العيادة") { ClinicBookingSettingsContent(autoLocated, clinicLat, clinicLng, offlineEnabled, clinicAddress) }
                SettingsSection("تطبيق التعديلات") {
                    TableSettingsApplyModeOptions(applyMode)()
                    // The start date is entered as free text and is not checked against dateRegex.
                    if (applyMode.value == "from_date") SettingsInputMini(value = applyFrom.value, onValueChange = { applyFrom.value = it })
                }
            }
            // Shows errors from both adding a date and saving.
            msg?.let { Text(it, color = EllanexError, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled while a save is in flight.
                Button(onClick = { save() }, enabled = !busy, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                    Text(if (busy) "جارٍ الحفظ..." else "حفظ الإعدادات", color = Color.Black, fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = onDismiss, enabled = !busy) { Text("إلغاء", color = ellanexTextSecondary) }
            }
        }
    }
}

/**
 * A single-line, compact text field used for dates in this dialog.
 */
@Composable
fun SettingsInputMini(value: String, onValueChange: (String) -> Unit) {
    BasicTextField(
        value, onValueChange, singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 12.5.sp), cursorBrush = SolidColor(ellanexAccent),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(ellanexFieldBg)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 8.dp)
    )
}

/*
 * Runs a three-step trainee application: the field list defines each step, and the screen walks
 * the user through them while keeping every entry in one state map. On entry it loads the
 * admission status. Any state past a draft switches the screen to a status card; otherwise the
 * saved draft restores the step, version and values. Each forward tap sends only the current
 * step's fields for a server check, saves the draft with the returned version and advances, and
 * the final step then submits with one key held for the whole screen. Field errors from the server
 * show under each field and are cleared as that field is edited.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.launch

// The application's steps, each a title and its fields; the keys are the server's field names.
private val traineeSteps = listOf(
    "البيانات الشخصية" to listOf(
        FieldDef("full_name", "الاسم الكامل"),
        FieldDef("phone", "رقم الواتساب", kind = "phone"),
        FieldDef("gender", "النوع", kind = "select", options = listOf("male" to "ذكر", "female" to "أنثى")),
    ),
    "المؤهل الدراسي" to listOf(
        FieldDef("degree", "الدرجة العلمية", kind = "select",
            options = listOf("bachelor" to "بكالوريوس", "master" to "ماجستير", "phd" to "دكتوراه")),
        FieldDef("university", "الجامعة"),
        FieldDef("graduation_year", "سنة التخرج", kind = "number"),
    ),
    "الخبرة والدافع" to listOf(
        FieldDef("experience", "الخبرة السابقة", kind = "textarea", optional = true),
        FieldDef("motivation", "لماذا تريد الانضمام كمتدرب؟", kind = "textarea"),
    ),
)

/**
 * Maps the three known states to their messages; any other state string is shown as it comes.
 */
private fun stateLabel(state: String) = when (state) {
    "submitted" -> "تم إرسال طلبك وهو قيد المراجعة"
    "approved" -> "تم قبول طلبك"
    "rejected" -> "لم يتم قبول طلبك"
    else -> state
}

@Composable
fun TraineeApplyScreen(
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Launches next()'s work; because the scope is tied to the screen, a save still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // True until the entry effect has read the status, loaded the draft or failed; while true,
    // only the spinner shows.
    var loading by remember { mutableStateOf(true) }
    // Set for the length of one next() call and disables both buttons, so a second tap cannot
    // start an overlapping save.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Set once the application has left the draft state; the screen then shows only the status.
    var status by remember { mutableStateOf<HomeApi.TraineeStatus?>(null) }
    // One-based: the visible step is traineeSteps[step - 1], so step runs from 1 to
    // traineeSteps.size.
    var step by remember { mutableStateOf(1) }
    // The last known draft version; each draft save takes it and returns a new one, and the submit
    // carries the latest.
    var version by remember { mutableStateOf(0) }
    // Holds the values of every step by field key, so going back and forward keeps earlier
    // entries; as a state map, an edit recomposes the form.
    val values = remember { mutableStateMapOf<String, String>() }
    // Server errors by field key from the latest step check; each new check replaces the whole
    // map.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // One key for this screen's submit, so a retry after a lost answer is not a second application.
    val idempotencyKey = remember { UUID.randomUUID().toString() }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        // A user id of 0 is taken as not signed in, and the effect stops before any request.
        if (HomeApi.myUserId() == 0) { onNeedLogin(); return@LaunchedEffect }
        try {
            val s = HomeApi.traineeAdmissionStatus()
            // Only a state other than "", "none" or "draft" counts as a sent application;
            // "approved" shows the status card, while null or "draft" falls through to the draft
            // load.
            if (s != null && s.state !in listOf("", "none", "draft")) status = s
            else {
                val d = HomeApi.traineeDraftLoad()
                version = d.version
                // Caps the restored step at the last one so traineeSteps[step - 1] stays in range;
                // a saved step of 5 becomes 3.
                step = d.step.coerceAtMost(traineeSteps.size)
                values.putAll(d.data)
            }
        } catch (e: Exception) { err = e.message ?: "تعذر تحميل الطلب" }
        loading = false
    }

    // Checks this step on the server, saves it to the draft, then moves on; on the last step it
    // submits the application.
    fun next() {
        // Only this step's fields are sent, with each missing value as an empty string; on step 2
        // that is degree, university and graduation_year.
        val stepValues = traineeSteps[step - 1].second.associate { it.key to (values[it.key] ?: "") }
        val last = step == traineeSteps.size
        // Clears the last error before trying again.
        err = null
        busy = true
        scope.launch {
            try {
                // The server checks the step's values with the step number added, and answers an
                // ok flag and any per-field errors.
                val (ok, errors) = HomeApi.traineeApplicationSave(stepValues + ("step" to step))
                // Stored even when ok, so an empty map clears earlier errors.
                fieldErrors = errors
                if (ok) {
                    // The draft records the step to resume at: the next one, or the same one on
                    // the last step since none follows it. Saving step 2 stores 3. The returned
                    // version replaces the old one.
                    version = HomeApi.traineeDraftSave(version, if (last) step else step + 1, mapOf("step$step" to stepValues))
                    if (!last) step++
                    else if (HomeApi.traineeAdmissionSubmit(idempotencyKey, version)) {
                        // Re-reads the status for the card; if that answers null, a local
                        // submitted status with request id 0 is used, and the card then hides the
                        // request number.
                        status = HomeApi.traineeAdmissionStatus() ?: HomeApi.TraineeStatus("submitted", 0, version)
                    } else err = "تعذر إرسال الطلب"
                }
            } catch (e: HomeApi.AuthRequired) {
                // Caught before the general handler, so a lost session sends the user to sign in
                // instead of showing a message.
                onNeedLogin()
            } catch (e: Exception) { err = e.message ?: "تعذر حفظ المسودة" }
            // Reached after every outcome, so the buttons come back.
            busy = false
        }
    }

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) { AppIcon(ArrowIcon(directional = true), "رجوع", tint = Color.White, modifier = Modifier.size(20.dp).mirrorRtl()) }
                Spacer(Modifier.width(4.dp))
                Text("طلب الانضمام كمتدرب", color = ellanexTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellanexAccent) }
            else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Copied to a local so the null check holds for a smart cast, since status is a
                // delegated property.
                val s = status
                if (s != null) {
                    GlassCard {
                        Text("حالة طلبك", color = ellanexTextSecondary, fontSize = 13.sp)
                        Text(stateLabel(s.state), color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // A request id of 0 or less is not shown.
                        if (s.requestId > 0) Text("رقم الطلب: ${s.requestId}", color = ellanexTextSecondary, fontSize = 13.sp)
                    }
                } else {
                    val (title, fields) = traineeSteps[step - 1]
                    Text("الخطوة $step من ${traineeSteps.size}: $title", color = ellanexAccentLight, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    GlassCard {
                        fields.forEach { f ->
                            FormField(f, values[f.key] ?: "", fieldErrors[f.key]) {
                                values[f.key] = it
                                fieldErrors = fieldErrors - f.key
                            }
                        }
                    }
                    // Load, save and submit errors show here, above the buttons.
                    err?.let { ToastBanner(true, it) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Going back saves nothing and clears all field errors; the entered values
                        // stay in the map.
                        if (step > 1) OutlinedButton({ fieldErrors = emptyMap(); step-- }, Modifier.weight(1f).height(50.dp), enabled = !busy,
                            shape = RoundedCornerShape(16.dp)) { Text("السابق", color = ellanexTextSecondary) }
                        Button(::next, Modifier.weight(1f).height(50.dp), enabled = !busy, shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                            // While busy, the button shows a small spinner instead of its label;
                            // on the last step the label reads as submit.
                            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            else Text(if (step == traineeSteps.size) "إرسال الطلب" else "التالي", color = ellanexBg, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

// One field of the form with the server's error for it underneath.
@Composable
private fun FormField(f: FieldDef, value: String, error: String?, onChange: (String) -> Unit) {
    // Optional fields get a suffix on their label.
    FieldLabel(if (f.optional) "${f.label} (اختياري)" else f.label)
    when (f.kind) {
        "select" -> Row(Modifier.fillMaxWidth().clip(CircleShape).background(Color.White.copy(alpha = 0.04f)).padding(3.dp)) {
            // Each option gets an equal share of the row and is passed its server key and the
            // current value.
            f.options.forEach { (key, label) -> ModeToggle(label, key, value, Modifier.weight(1f), onChange) }
        }
        "textarea" -> OutlinedTextField(value, onChange, Modifier.fillMaxWidth().heightIn(min = 110.dp),
            textStyle = TextStyle(color = Color.White), shape = RoundedCornerShape(16.dp), colors = fieldColors())
        else -> PlainField(value, onChange, f.label, when (f.kind) {
            "phone" -> KeyboardType.Phone
            "number" -> KeyboardType.Number
            else -> KeyboardType.Text
        })
    }
    // Shown only when the server sent an error for this key.
    error?.let { Text(it, color = EllanexError, fontSize = 12.sp) }
}

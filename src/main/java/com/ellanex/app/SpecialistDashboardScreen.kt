/*
 * Shows a specialist's or trainee's dashboard with overview, sessions and transactions tabs, plus
 * a training tab only when role is "trainee". Each time role is set, one effect loads the
 * dashboard data. For a trainee it then also loads the hour records and case reports, which
 * loadTraineeRecords reads from the hour_records and case_reports arrays of the dashboard
 * endpoint. A spinner fills the body while data is null; once data is set, the selected tab id
 * picks which cards are drawn. Status and type keys become display text through label, and amounts
 * through money.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Status keys as the server sends them; any other text shows as it is.
private val statusLabels = mapOf(
    "pending" to "بانتظار الدفع", "confirmed" to "مؤكدة", "completed" to "مكتملة", "cancelled" to "ملغاة",
    "approved" to "معتمدة", "under_review" to "قيد المراجعة", "card" to "دفع بالبطاقة", "manual" to "تحويل يدوي"
)
/**
 * Looks the key up in statusLabels. An unmapped key is returned unchanged, so "refunded" would
 * show as "refunded".
 */
private fun label(key: String) = statusLabels[key] ?: key
/**
 * Rounds to whole units using the device's default locale, then appends the currency text. For
 * example, 1250.6 becomes "1251" followed by the suffix.
 */
private fun money(v: Double) = "%.0f ج.م".format(v)

/** A trainee's logged hours and case reports, sent with the dashboard's data. */
private suspend fun loadTraineeRecords(): Pair<List<TraineeHourRecord>, List<TraineeCaseReport>> = try {
    // optJSONObject gives null when "data" is missing or not an object, and the safe calls below
    // then make both lists empty. Any exception, whether from the request or from an array entry
    // that is not an object, also returns two empty lists.
    val data = HomeApi.get("/api/get_specialist_dashboard.php").optJSONObject("data")
    val hours = data?.optJSONArray("hour_records")
    val cases = data?.optJSONArray("case_reports")
    // A missing array counts as length 0, so the !! inside each map only runs when that array is
    // non-null.
    Pair(
        (0 until (hours?.length() ?: 0)).map { i ->
            val o = hours!!.getJSONObject(i)
            // The opt getters fill absent fields with defaults (empty text, 0 hours) instead of
            // throwing, so one incomplete record does not empty the list.
            TraineeHourRecord(o.optString("id"), o.optString("date"), o.optInt("hours"), o.optString("desc"), o.optString("status"))
        },
        (0 until (cases?.length() ?: 0)).map { i ->
            val o = cases!!.getJSONObject(i)
            TraineeCaseReport(o.optString("id"), o.optString("title"), o.optString("technique"), o.optString("status"))
        }
    )
} catch (_: Exception) { Pair(emptyList(), emptyList()) }

@Composable
private fun DashCard(content: @Composable () -> Unit) {
    // The shared card frame for every tab: full width, a rounded glass background, and 6dp between
    // rows.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ellanexGlassCard)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) { content() }
}

@Composable
private fun DashLine(title: String, value: String, valueColor: Color = ellanexTextPrimary) {
    // Puts the title at the start edge and the bold value at the end edge, whichever way the
    // layout runs.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ellanexTextSecondary, fontSize = 12.5.sp)
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SessionRow(b: HomeApi.SpecialistBookingItem) {
    DashCard {
        DashLine(b.clientName, label(b.status), ellanexAccent)
        // The template is built first and then formatted, so %02d zero-pads the hour: 9 becomes
        // "09:00".
        Text("${b.bookingDate} · %02d:00 · ${b.sessionType}".format(b.bookingHour), color = ellanexTextSecondary, fontSize = 12.sp)
    }
}

@Composable
fun SpecialistDashboardScreen(
    role: String,
    onBack: () -> Unit,
    onHome: () -> Unit,
) {
    // This one flag decides both whether the training tab exists and whether trainee records are
    // fetched.
    val isTrainee = role == "trainee"
    var data by remember { mutableStateOf<HomeApi.SpecialistDashboardData?>(null) }
    var hourRecords by remember { mutableStateOf<List<TraineeHourRecord>>(emptyList()) }
    var caseReports by remember { mutableStateOf<List<TraineeCaseReport>>(emptyList()) }
    // The list is rebuilt on every recomposition. It holds three tabs, or four for a trainee.
    val tabs = buildList {
        add(DashboardTabItem("overview", "نظرة عامة", Icons.Default.Dashboard))
        add(DashboardTabItem("sessions", "الجلسات", Icons.Default.Event))
        add(DashboardTabItem("transactions", "المعاملات", Icons.Default.Payments))
        if (isTrainee) add(DashboardTabItem("training", "التدريب", Icons.Default.School))
    }
    // Holds the selected tab id. It survives recomposition but starts at "overview" each time the
    // screen enters the composition.
    var tab by remember { mutableStateOf("overview") }

    // The effect is keyed on role, so a new role restarts the loads. data is set before the
    // trainee records arrive, so the training tab can briefly show its cards with empty lists.
    LaunchedEffect(role) {
        data = loadSpecialistDashboard()
        if (isTrainee) loadTraineeRecords().let { hourRecords = it.first; caseReports = it.second }
    }

    Column(Modifier.fillMaxSize().background(ellanexBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "رجوع", tint = ellanexTextPrimary) }
            Text(if (isTrainee) "لوحة المتدرب" else "لوحة تحكم الأخصائي", color = ellanexTextPrimary, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onHome) { Icon(Icons.Default.Home, "الرئيسية", tint = ellanexTextPrimary) }
        }
        // The tab row scrolls sideways, so a fourth tab still fits on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            tabs.forEach { t ->
                val active = t.id == tab
                Row(
                    Modifier.clip(RoundedCornerShape(20.dp)).background(if (active) ellanexAccent.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
                        .clickable { tab = t.id }.padding(horizontal = 12.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(t.icon, null, tint = if (active) Color.White else ellanexTextSecondary, modifier = Modifier.size(16.dp))
                    Text(t.label, color = if (active) Color.White else ellanexTextSecondary, fontSize = 12.sp)
                }
            }
        }
        // Copying data to a local val lets the branches below use it as non-null through a smart
        // cast.
        val d = data
        // While data is null, either before the load ends or if the load yields null, the spinner
        // stays up.
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellanexAccent) }
        } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // There is no else branch, so a tab id not listed here leaves the scrolling column
            // empty.
            when (tab) {
                "overview" -> {
                    DashCard {
                        DashLine("إجمالي الإيرادات", money(d.totalRevenue), ellanexAccent)
                        DashLine("الرصيد المتاح", money(d.availableBalance), EllanexSuccess)
                    }
                    DashCard {
                        DashLine("الجلسات المكتملة", d.completedSessions.toString())
                        DashLine("الجلسات القادمة", d.pendingSessions.toString())
                        // Shows one decimal plus the count: 4.26 with 12 ratings gives "4.3 (12)".
                        DashLine("التقييم", "%.1f (%d)".format(d.avgRating, d.ratingCount), EllanexStar)
                    }
                }
                "sessions" -> {
                    Text("جلسات اليوم", color = ellanexTextPrimary, fontWeight = FontWeight.Bold)
                    // Today's sessions come first, then the upcoming ones, each list in the order
                    // the data holds it.
                    d.today.forEach { SessionRow(it) }
                    Text("الجلسات القادمة", color = ellanexTextPrimary, fontWeight = FontWeight.Bold)
                    d.upcoming.forEach { SessionRow(it) }
                }
                "transactions" -> d.transactions.forEach { t ->
                    DashCard {
                        DashLine("${label(t.type)} #${t.id}", money(t.totalAmount))
                        DashLine("الصافي · ${label(t.status)}", money(t.netAmount), EllanexSuccess)
                        Text(t.createdAt, color = ellanexTextSecondary, fontSize = 11.sp)
                    }
                }
                "training" -> {
                    DashCard {
                        DashLine("ساعات التدريب", "${d.traineeHoursCompleted} / ${d.traineeHoursTotal} ساعة", ellanexAccent)
                        LinearProgressIndicator(
                            progress = { if (d.traineeHoursTotal > 0) d.traineeHoursCompleted.toFloat() / d.traineeHoursTotal else 0f },
                            modifier = Modifier.fillMaxWidth(), color = ellanexAccent
                        )
                    }
                    DashCard {
                        DashLine("المشرف", d.supervisorName)
                        Text("@${d.supervisorHandle}", color = ellanexTextSecondary, fontSize = 12.sp)
                    }
                    Text("سجل الساعات", color = ellanexTextPrimary, fontWeight = FontWeight.Bold)
                    // hourRecords comes from loadTraineeRecords, not from d, and stays empty if
                    // that load failed.
                    hourRecords.forEach { r ->
                        DashCard {
                            DashLine(r.desc, "${r.hours} س · ${label(r.status)}")
                            Text(r.date, color = ellanexTextSecondary, fontSize = 11.sp)
                        }
                    }
                    Text("تقارير الحالات", color = ellanexTextPrimary, fontWeight = FontWeight.Bold)
                    caseReports.forEach { c ->
                        DashCard {
                            DashLine(c.title, label(c.status))
                            Text(c.technique, color = ellanexTextSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

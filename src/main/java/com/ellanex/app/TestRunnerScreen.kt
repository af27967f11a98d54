/*
 * Runs a questionnaire fetched by slug. The screen loads the test once per slug and flattens its
 * sections into one numbered question list. A cursor then moves from the introduction through the
 * questions to the result. The cursor and a map of choices keyed by each question's flat index are
 * the shared state. Answering records the choice and advances, so the result appears as soon as
 * the last question is answered. The result groups questions back by section, scores each with the
 * reversal rule, picks an explanation band per section and compares the sum with the specialist
 * threshold.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One question lifted out of its section; index is its position across all sections and is the key
 * into the map of choices.
 */
data class FlatQuestion(
    val sectionTitle: String,
    val text: String,
    val reversed: Boolean,
    val index: Int,
)

/** A choice's score: its position among the answers, counted from the other end for a reversed question. */
fun FlatQuestion.score(choice: Int, answers: Int): Int = if (reversed) answers - 1 - choice else choice

/**
 * A test from the tools tab: its introduction, then one question at a time, then each section's
 * score with its explanation, and at or above the test's threshold a way to the specialists.
 */
@Composable
fun TestRunnerScreen(slug: String, onBack: () -> Unit, onOpenSpecialists: () -> Unit) {
    // A null value means either still loading or failed, and the loading flag tells the two apart.
    var data by remember { mutableStateOf<HomeApi.TestData?>(null) }
    var loading by remember { mutableStateOf(true) }
    // -1 is the introduction, 0 until the last index a question, past it the result.
    var current by remember { mutableStateOf(-1) }
    // Maps a question's flat index to the position of the chosen answer; each choice assigns a new
    // map, so the state sees a changed value and recomposes.
    var chosen by remember { mutableStateOf(mapOf<Int, Int>()) }
    // Fetches in a coroutine, restarting when the slug changes; loading turns false whatever the
    // result, so a null result shows the error text instead of the spinner.
    LaunchedEffect(slug) {
        data = HomeApi.fetchTestData(slug)
        loading = false
    }

    Column(Modifier.fillMaxSize().background(ellanexBg)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = ellanexTextPrimary) }
            Text(data?.title ?: "", color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        val d = data
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (loading) CircularProgressIndicator(color = ellanexAccent)
                else Text("تعذر تحميل الاختبار", color = ellanexTextSecondary, fontSize = 15.sp)
            }
            // Leaves the outer column lambda, so nothing below is composed until the data exists.
            return@Column
        }
        // Rebuilt only when the data object changes; the counter runs on across sections, so
        // sections of 3 and 2 questions give indices 0 to 4, the second starting at 3.
        val flat = remember(d) {
            var i = 0
            d.sections.flatMap { s -> s.questions.map { q -> FlatQuestion(s.title, q.text, q.reversed, i++) } }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when {
                current < 0 -> TestIntro(d) { current = 0 }
                current < flat.size -> {
                    val q = flat[current]
                    Text("السؤال ${current + 1} من ${flat.size}", color = ellanexTextSecondary, fontSize = 13.sp)
                    // Counts the shown question as done: the third of 10 shows 0.3.
                    LinearProgressIndicator(progress = { (current + 1f) / flat.size }, Modifier.fillMaxWidth(), color = ellanexAccent)
                    Text(q.sectionTitle, color = ellanexAccent, fontSize = 13.sp)
                    Text(q.text, color = ellanexTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The answer's position a is what gets stored and later scored.
                    d.answers.forEachIndexed { a, label ->
                        val picked = chosen[q.index] == a
                        // On going back, the earlier choice is highlighted from the map.
                        Text(label, color = ellanexTextPrimary, fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(if (picked) ellanexAccent.copy(alpha = 0.25f) else ellanexGlassCard)
                                .border(1.dp, if (picked) ellanexAccent else ellanexGlassBorder, RoundedCornerShape(12.dp))
                                .clickable {
                                    // Records and then advances; answering the last question moves
                                    // the cursor to the list's size, which the when routes to the
                                    // result.
                                    chosen = chosen + (q.index to a)
                                    current++
                                }.padding(14.dp))
                    }
                    // Disabled on the first question, so from here the cursor never drops back to
                    // the introduction.
                    TextButton(onClick = { current-- }, enabled = current > 0) { Text("السؤال السابق") }
                }
                else -> TestResult(d, flat, chosen, onOpenSpecialists)
            }
        }
    }
}

/**
 * Shows the test's introduction through a CuratedTestItem built from the data; the rounded half
 * gives 7 questions 4 minutes.
 */
@Composable
private fun TestIntro(d: HomeApi.TestData, onStart: () -> Unit) {
    // About half a minute a question.
    val item = CuratedTestItem(d.slug, d.title, d.description, d.totalQuestions, (d.totalQuestions + 1) / 2, d.testName)
    // The category line is skipped when empty.
    if (item.category.isNotEmpty()) Text(item.category, color = ellanexAccent, fontSize = 13.sp)
    Text(item.title, color = ellanexTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(item.subtitle, color = ellanexTextSecondary, fontSize = 14.sp)
    Text("عدد الأسئلة: ${item.questionsCount} · المدة التقريبية: ${item.estimatedMinutes} د", color = ellanexTextPrimary, fontSize = 13.sp)
    // The disclaimer box appears only when the data has one.
    d.disclaimerText?.let {
        Text(it, color = EllanexStar, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(EllanexStar.copy(alpha = 0.1f)).padding(10.dp))
    }
    // Enabled by the item's question count, not by the size of the flattened list.
    Button(onClick = onStart, enabled = item.questionsCount > 0, modifier = Modifier.fillMaxWidth()) { Text("ابدأ الاختبار") }
}

/**
 * Computes every score during composition, so it reruns on each recomposition.
 */
@Composable
private fun TestResult(d: HomeApi.TestData, flat: List<FlatQuestion>, chosen: Map<Int, Int>, onOpenSpecialists: () -> Unit) {
    var total = 0
    Text("النتيجة", color = ellanexTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // groupBy keeps first-appearance order, and sections that share a title merge into one group.
    for ((title, qs) in flat.groupBy { it.sectionTitle }) {
        // Unanswered questions add 0; with 4 answers, choice 1 on a reversed question scores 2.
        val score = qs.sumOf { q -> chosen[q.index]?.let { q.score(it, d.answers.size) } ?: 0 }
        total += score
        // The explanation is the first band whose max the score does not pass.
        val explanation = d.explanations.firstOrNull { score <= it.maxScore } ?: d.explanations.lastOrNull()
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ellanexGlassCard).padding(12.dp)) {
            Text(title, color = ellanexAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The maximum is questions × (answers − 1): 5 questions with 4 answers gives 15.
            Text("الدرجة: $score من ${qs.size * (d.answers.size - 1)}", color = ellanexTextPrimary, fontSize = 14.sp)
            explanation?.let { Text(it.description, color = ellanexTextSecondary, fontSize = 13.sp) }
        }
    }
    Text("المجموع: $total", color = ellanexTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // Compares the total across all sections, inclusively, with the test's threshold.
    if (total >= d.specialistThreshold) {
        Text("نتيجتك تشير إلى أن الحديث مع أخصائي قد يفيدك.", color = EllanexStar, fontSize = 13.sp)
        Button(onClick = onOpenSpecialists, modifier = Modifier.fillMaxWidth()) { Text("تصفح الأخصائيين") }
    }
}

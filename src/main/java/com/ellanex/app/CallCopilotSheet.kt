/*
 * Shows a bottom sheet that supports a clinician during a live session in the room named by
 * roomName, with tabs for clinical nudges and prompts, conversation metrics, suggested tools and a
 * session summary. CallCopilotSheet owns all the state. It fetches the copilot state through
 * HomeApi when opened, polls it every 20 seconds, and fetches the summary on demand. It then
 * passes only the relevant slice of that state to whichever private tab composable is selected.
 * The tools tab reports share results back through a callback that sets a message shown above the
 * tab body, and small helpers draw the pills, cards and metric boxes.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both the sheet's dismiss request and the close button only call onDismiss, so the caller must
 * stop composing this function for the sheet to close. Leaving composition also cancels scope and
 * the polling effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallCopilotSheet(roomName: String, onDismiss: () -> Unit) {
    // Tab keys are plain strings that must match both the TabPill checks and the branches of the
    // when below; any other value renders an empty body.
    val selectedTab = remember { mutableStateOf("assist") }
    // Stays null until the first fetch completes, and the full-screen spinner depends on it
    // staying null.
    val state = remember { mutableStateOf<HomeApi.SessionCopilotState?>(null) }
    val summary = remember { mutableStateOf<HomeApi.SessionSummary?>(null) }
    // Set by both loaders, and each loader clears it when its own fetch returns, regardless of
    // whether the other is still running.
    val isLoading = remember { mutableStateOf(false) }
    // Written only through ToolsTab's onShare callback and never cleared here, so a message stays
    // until the next share replaces it.
    val shareMsg = remember { mutableStateOf<String?>(null) }
    // Tied to this composable, so loads launched from it are cancelled when the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()

    // A blank room name skips the fetch entirely, which leaves state null.
    fun loadState() {
        if (roomName.isBlank()) return
        scope.launch {
            isLoading.value = true
            state.value = HomeApi.fetchSessionCopilot(roomName)
            isLoading.value = false
        }
    }

    // Only the latest summary load's answer is shown: an earlier one that lands later is stale.
    val summaryLoads = remember { mutableStateOf(0) }
    fun loadSummary() {
        if (roomName.isBlank()) return
        // The counter is bumped before launching so each load captures its own ticket. For
        // example, two taps give loads 1 and 2; if load 1 returns last, 1 no longer equals the
        // counter and its answer is dropped.
        val load = ++summaryLoads.value
        scope.launch {
            isLoading.value = true
            val s = HomeApi.fetchSessionSummary(roomName)
            if (load == summaryLoads.value) summary.value = s
            // isLoading is cleared even when a stale result was discarded.
            isLoading.value = false
        }
    }

    // Keyed on roomName, so a new name cancels this loop and restarts it with a fresh load. The
    // endless loop only ends by cancellation, either on a key change or when the sheet leaves
    // composition.
    LaunchedEffect(roomName) {
        loadState()
        // Poll the copilot state every 20 seconds while the sheet is shown
        while (true) {
            delay(20000)
            // Unlike loadState, this refetch skips the blank check and leaves isLoading untouched,
            // so a poll never brings up the spinner; it replaces state wholesale.
            state.value = HomeApi.fetchSessionCopilot(roomName)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF0F172A),
        contentColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The body takes 85% of the height the sheet allows.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "إغلاق", tint = Color.White) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("مساعد الجلسة الذكي", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("توجيهات سريرية مباشرة (Call.md)", color = ellanexAccent, fontSize = 11.sp)
                }
                // Refresh always reloads the copilot state, but reloads the summary only while its
                // tab is showing. Otherwise an existing summary stays as it was until refreshed
                // from that tab.
                IconButton(onClick = { loadState(); if (selectedTab.value == "summary") loadSummary() }) {
                    Icon(Icons.Filled.Refresh, contentDescription = "تحديث", tint = Color.White)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.3f)).padding(4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Selecting this tab or the next two triggers no fetch, because they read the
                // polled state.
                TabPill("المساعد", selectedTab.value == "assist") { selectedTab.value = "assist" }
                TabPill("المؤشرات", selectedTab.value == "metrics") { selectedTab.value = "metrics" }
                TabPill("الأدوات", selectedTab.value == "tools") { selectedTab.value = "tools" }
                // The summary is fetched only the first time this tab is opened while it is null.
                // After that, the refresh button refetches it.
                TabPill("الملخص", selectedTab.value == "summary") { 
                    selectedTab.value = "summary"
                    if (summary.value == null) {
                        loadSummary()
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            shareMsg.value?.let {
                Text(it, color = ellanexAccent, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            // The spinner covers only the first state load, and later reloads keep the previous
            // content visible. Summary loads are not considered: once state exists, a running
            // summary fetch shows SummaryTab with its null placeholder until the result arrives.
            if (isLoading.value && state.value == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ellanexAccent)
                }
            } else {
                // Metrics and tools read from the polled state, so they change on every poll,
                // while the summary changes only when loadSummary runs.
                when (selectedTab.value) {
                    "assist" -> AssistTab(state.value)
                    "metrics" -> MetricsTab(state.value?.metrics)
                    "tools" -> ToolsTab(state.value?.suggestedTools.orEmpty(), roomName) { shareMsg.value = it }
                    "summary" -> SummaryTab(summary.value) { loadSummary() }
                    else -> {}
                }
            }
        }
    }
}

// Ignores the receiver: always white with the given alpha
private fun Color.Companion.opacity(value: Float): Color = Color.White.copy(alpha = value)

@Composable
private fun TabPill(title: String, active: Boolean, onClick: () -> Unit) {
    // Inactive pills still draw a transparent 1 dp border, so active and inactive pills keep the
    // same size.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(if (active) ellanexAccent.copy(alpha = 0.2f) else Color.Transparent)
            .border(1.dp, if (active) ellanexAccent.copy(alpha = 0.5f) else Color.Transparent, RoundedCornerShape(6.dp)).clickable { onClick() }.padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = if (active) ellanexAccent else Color.Gray, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
private fun AssistTab(state: HomeApi.SessionCopilotState?) {
    // Each section, header included, is emitted only when its list is non-null and non-empty,
    // because takeIf turns an empty list into null.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        state?.clinicalNudges?.takeIf { it.isNotEmpty() }?.let { nudges ->
            items(nudges) { nudge ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF291B00)).border(1.dp, Color(0xFFC0902E).copy(alpha = 0.45f), RoundedCornerShape(10.dp)).padding(12.dp)
                ) {
                    Text("💡 إرشاد سريري وطني", color = Color(0xFFE0AB4F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(nudge, color = Color.White, fontSize = 12.sp)
                }
            }
        }
        state?.sayThis?.takeIf { it.isNotEmpty() }?.let { says ->
            item { Text("قُل هذا للمريض واصنع التواصل العلاجي:", color = Color.Gray, fontSize = 11.sp) }
            items(says) { sentence ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF00281E)).border(1.dp, Color(0xFF00A36C).copy(alpha = 0.35f), RoundedCornerShape(10.dp)).padding(12.dp)
                ) {
                    Text("💬 قُل هذا (موجز):", color = Color(0xFF4CBFA0), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(sentence, color = Color.White, fontSize = 12.sp)
                }
            }
        }
        state?.askThis?.takeIf { it.isNotEmpty() }?.let { asks ->
            item { Text("اسأل هذا للكشف عن القصة المرضية:", color = Color.Gray, fontSize = 11.sp) }
            items(asks) { question ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF001F29)).border(1.dp, Color(0xFF00829B).copy(alpha = 0.35f), RoundedCornerShape(10.dp)).padding(12.dp)
                ) {
                    Text("🧭 اسأل هذا:", color = Color(0xFF40B3C6), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(question, color = Color.White, fontSize = 12.sp)
                }
            }
        }
        // The placeholder checks only sayThis and askThis. It therefore also appears below nudges
        // when both lists are empty, and on its own when state is null.
        if (state?.sayThis.orEmpty().isEmpty() && state?.askThis.orEmpty().isEmpty()) {
            item { Text("جاري توليد التوجيهات بناءً على الأعراض المكتشفة…", color = Color.Gray, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun MetricsTab(metrics: HomeApi.ConversationMetrics?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Missing metrics show as 0 rather than hiding the boxes, and weight(1f) splits the
            // row evenly between the two boxes.
            MetricBox("إجمالي الكلمات", (metrics?.totalWords ?: 0).toString(), Modifier.weight(1f))
            MetricBox("الأسئلة المطروحة", (metrics?.questionsCount ?: 0).toString(), Modifier.weight(1f))
        }
        // The talk-ratio card appears only for a non-empty ratio map, with one row per speaker
        // entry.
        metrics?.talkRatio?.takeIf { it.isNotEmpty() }?.let { ratio ->
            CardBox(ellanexAccent.copy(alpha = 0.4f)) {
                Text("توازن الحديث (Talk Ratio)", color = ellanexAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("الهدف السريري: العميل 60% والأخصائي 40%", color = Color.Gray, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                ratio.forEach { (speaker, pct) ->
                    val wpmVal = metrics.wpm[speaker] ?: 0
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(speaker, color = Color.White, fontSize = 12.sp)
                            // toInt truncates, so 59.7 shows as 59.
                            Text("${pct.toInt()}% ($wpmVal ك/د)", color = ellanexAccent, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(3.dp))
                        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.1f)), contentAlignment = Alignment.TopStart) {
                            // The bar width is the percentage taken as a fraction of the track, so
                            // 60 fills 0.6 of its width.
                            Box(Modifier.fillMaxWidth(pct.toFloat() / 100f).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(ellanexAccent))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolsTab(tools: List<HomeApi.CopilotTool>, roomName: String, onShare: (String) -> Unit) {
    // This scope belongs to ToolsTab, so switching tabs while a share request is running cancels
    // it and no message is posted.
    val scope = rememberCoroutineScope()
    // An empty list shows a message and returns before the LazyColumn is built.
    if (tools.isEmpty()) {
        Text("لم يتم رصد أعراض تتطلب أدوات محددة بعد.", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 40.dp), textAlign = TextAlign.Center)
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(tools) { tool ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF14141E)).border(1.dp, Color(0xFF6366F1).copy(alpha = 0.3f), RoundedCornerShape(10.dp)).padding(12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // AI_LAB and AI_RADIOLOGY each get their own label color, and every other tool
                    // type shares the last one.
                    val labelColor = when (tool.toolType) {
                        ToolType.AI_LAB -> Color(0xFF6366F1)
                        ToolType.AI_RADIOLOGY -> Color(0xFFE0AB4F)
                        else -> Color(0xFF00A36C)
                    }
                    Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(labelColor.copy(alpha = 0.15f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(tool.toolLabelAr, color = labelColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(tool.titleAr, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(5.dp))
                Text(tool.descriptionAr, color = Color.Gray, fontSize = 11.sp)
                // The report block appears only when analysisResult is non-null.
                tool.analysisResult?.let { res ->
                    Spacer(Modifier.height(4.dp))
                    Text("تقرير:", color = Color(0xFF00A36C), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text(res, color = Color(0xFF5CB785), fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // A null url still posts a message, just without a link.
                            val url = HomeApi.triggerShareTool(roomName, tool.triggeredQuestionId)
                            onShare(url?.let { "رابط مشاركة ($it)" } ?: "رابط مشاركة تم إرساله للمريض")
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = if (tool.shareLinkSent) Color(0xFF00A36C) else Color(0xFF374151)),
                    shape = RoundedCornerShape(4.dp)
                ) {
                    // shareLinkSent comes from the polled state, not from this click, so the
                    // button switches to its sent look only after the next poll or refresh.
                    Text(if (tool.shareLinkSent) "✓ تم إرسال الرابط للمريض" else "📤 ارسل رابط الأداة التفاعلية للمريض الآن", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun SummaryTab(summary: HomeApi.SessionSummary?, onGenerate: () -> Unit) {
    // With no summary yet, the button calls onGenerate, which runs loadSummary in the parent; this
    // view stays until a result arrives.
    if (summary == null) {
        Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("لم يتم استخراج ملخص الجلسة بعد", color = Color.Gray, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            Button(onClick = onGenerate, colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) { Text("توليد الملخص", color = ellanexBg) }
        }
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF091610)).border(1.dp, ellanexAccent.copy(alpha = 0.3f), RoundedCornerShape(10.dp)).padding(12.dp)) {
                Text("💡 ملخص الجلسة (SOAP/DAP)", color = ellanexAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The SOAP text may be null, in which case a fallback line keeps the card in
                // place.
                Text(summary.soapSummary ?: "لم يتم استخراج", color = Color.White, fontSize = 12.sp)
            }
        }
        // The topics and actions sections, headings included, are skipped when their lists are
        // empty.
        if (summary.keyTopics.isNotEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.03f)).padding(12.dp)) {
                    Text("محاور رئيسية:", color = ellanexAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    summary.keyTopics.forEach { topic ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("•", color = ellanexAccent, fontSize = 12.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(topic, color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        if (summary.actionItems.isNotEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF191400)).padding(12.dp)) {
                    Text("خطة الإجراءات والواجبات:", color = Color(0xFFC0902E), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    summary.actionItems.forEach { item ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("☐", color = Color(0xFFC0902E), fontSize = 12.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(item, color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * copy replaces the alpha rather than scaling it, so the border always ends at 0.35 alpha,
 * whatever alpha the caller gave; the 0.4 passed by MetricsTab becomes 0.35.
 */
@Composable
private fun CardBox(border: Color, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.05f))
        .border(1.dp, border.copy(alpha = 0.35f), RoundedCornerShape(10.dp)).padding(12.dp)) { content() }
}

/**
 * The caller's modifier is applied first, so a weight from the enclosing Row takes effect before
 * clipping and padding; the value is drawn above its title.
 */
@Composable
private fun MetricBox(title: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.04f)).padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = ellanexAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(title, color = Color.Gray, fontSize = 11.sp)
    }
}

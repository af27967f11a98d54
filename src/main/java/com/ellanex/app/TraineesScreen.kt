/*
 * Shows a list of trainees with a back button and a link to the trainee application. Its three
 * states (loading, failed and the items) are plain MutableState holders passed into a loader
 * function on first composition and again on retry, so the loader drives what the screen shows. A
 * failed load shows a message with a retry; otherwise each trainee is a clickable row with avatar,
 * name, role, level, rating and extra lines. loadTrainees sets those holders in a fixed order
 * around one paged request.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun TraineesScreen(
    onBack: () -> Unit,
    onOpenSpecialist: (String) -> Unit,
    onApply: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects, not delegated properties, so they can be handed to a loader
    // that writes them.
    val loading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<HomeApi.SpecialistItem>>(emptyList()) }
    // Loads once when the screen enters composition.
    LaunchedEffect(Unit) { loadTraineesItems(loading, loadFailed, items) }

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) { AppIcon(ArrowIcon(directional = true), "رجوع", tint = Color.White, modifier = Modifier.size(20.dp).mirrorRtl()) }
                Spacer(Modifier.width(4.dp))
                Text("المتدربون", color = ellanexTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onApply) { Text("قدّم كمتدرب", color = ellanexAccent, fontWeight = FontWeight.Bold) }
            }
            when {
                // Checked first, so a retry in progress shows the spinner rather than the failure
                // message.
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellanexAccent) }
                loadFailed.value -> Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text("لا يوجد متدربون لعرضهم الآن", color = ellanexTextSecondary, fontSize = 15.sp)
                    // The retry runs in the screen's scope and goes through the same loader as the
                    // first load.
                    TextButton({ scope.launch { loadTraineesItems(loading, loadFailed, items) } }) {
                        Text("إعادة المحاولة", color = ellanexAccentLight)
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by id, so ids must be distinct within the list.
                    items(items.value, key = { it.id }) { t -> TraineeRow(t, SpecialistClick(onOpenSpecialist, t)) }
                }
            }
        }
    }
}

@Composable
private fun TraineeRow(t: HomeApi.SpecialistItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ellanexGlassCard)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        NetworkAvatar(t.pic, t.name, 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.name, color = ellanexTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The specialty line is left out when empty.
            if (t.spec.isNotEmpty()) Text(t.spec, color = ellanexTextSecondary, fontSize = 13.sp)
            // The rating shows only when there is at least one: 4.46 from 12 ratings gives " • ★
            // 4.5 (12)".
            val rating = if (t.ratingCount > 0) " • ★ %.1f (%d)".format(t.rating, t.ratingCount) else ""
            // An empty role label falls back to the trainee label.
            Text("${t.roleLabel.ifEmpty { "متدرب" }} • المستوى ${t.levelNum}$rating", color = ellanexAccentLight, fontSize = 12.sp)
            // A null badge and empty location or price lines are dropped, and each remaining one
            // gets its own line.
            listOfNotNull(t.qualityBadge, t.locationLine.ifEmpty { null }, t.priceEgpLabel.ifEmpty { null })
                .forEach { Text(it, color = ellanexTextSecondary, fontSize = 12.sp) }
        }
    }
}

// The trainees list in one page. traineesPaged answers an empty list on any failure, so an empty
// answer is offered a retry.
suspend fun loadTrainees(
    loading: MutableState<Boolean>, loadFailed: MutableState<Boolean>, items: MutableState<List<HomeApi.SpecialistItem>>,
) {
    // Clearing loadFailed while loading is set keeps a retry from showing the old failure while
    // the request runs.
    loading.value = true
    loadFailed.value = false
    items.value = HomeApi.traineesPaged()
    // Decided from the answer, so an empty list shows the message with its retry.
    loadFailed.value = items.value.isEmpty()
    // Cleared last, so the screen leaves the spinner only once items and loadFailed are both set.
    loading.value = false
}

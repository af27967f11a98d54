package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

// Parts that only the home screen and its helpers call.

// A filter chip: "label: value"; tapping it lists the options, an empty option text reads "all".
@Composable
fun FilterSelect(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChipBox(value.isNotEmpty() && value != "الكل" && value != "أي جنس", { open = true }) {
            Text("$label: ${value.ifEmpty { "الكل" }}", color = ellanexTextSecondary, fontSize = 12.sp)
        }
        DropdownMenu(open, { open = false }, Modifier.background(Color(0xFF141419))) {
            for ((key, text) in options) {
                DropdownMenuItem(text = { Text(text.ifEmpty { "الكل" }, color = ellanexTextPrimary) },
                    onClick = { open = false; onSelect(key) })
            }
        }
    }
}

@Composable
fun FilterToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    FilterChipBox(on, { onChange(!on) }) {
        if (on) AppIcon(Icons.Filled.Check, null, ellanexAccent, Modifier.size(14.dp).padding(end = 2.dp))
        Text(label, color = if (on) ellanexAccent else ellanexTextSecondary, fontSize = 12.sp)
    }
}

// The chip look the filters share; an active chip takes the accent.
@Composable
private fun FilterChipBox(active: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (active) ellanexAccent.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.04f))
            .border(1.dp, if (active) ellanexAccent.copy(alpha = 0.5f) else ellanexGlassBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
internal fun SortOptionText(opt: SpecSort, sortState: MutableState<SpecSort>) {
    val chosen = sortState.value == opt
    Text(opt.label, color = if (chosen) ellanexAccent else ellanexTextPrimary,
        fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal)
}

// The "what's on your mind" row; a guest is sent to sign in instead of the composer.
@Composable
fun PublishRow(userPic: String, name: String, guest: Boolean, onOpenComposer: () -> Unit, onNeedLogin: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(16.dp))
            .background(ellanexGlassCard).border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp))
            .clickable { if (guest) onNeedLogin() else onOpenComposer() }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NetworkAvatar(userPic, name, 36.dp)
        Spacer(Modifier.width(10.dp))
        Text(if (guest) "سجل الدخول لتشارك تجربتك" else "شارك تجربتك يا $name...", color = ellanexTextSecondary, fontSize = 14.sp)
    }
}

// A channel's bar: back, title and subtitle, subscribers, and the pin, subscribe, edit, delete and
// settings actions the parameters allow. cfg (the home bar's flags) has nothing to place here,
// and the changed ints are the composer's.
@Composable
fun ChannelTopBarContent(
    cfg: HomeApi.TopBarCfg?, channelTitle: String, channelSubtitle: String, channelSubtitleRtl: Boolean,
    channelSubscribedCount: Int, channelSubscribed: Boolean, editableChannelId: String?, canDeleteChannel: Boolean,
    onBack: () -> Unit, loadPinnedMsg: () -> Unit, showDeleteChannelConfirmation: (String?) -> Unit,
    onSettings: () -> Unit, onToggleSubscription: () -> Unit, changed: Int, changed1: Int, changed2: Int,
) {
    Row(Modifier.fillMaxWidth().background(ellanexBg).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { AppIcon(ArrowIcon(true), "رجوع", modifier = Modifier.mirrorRtl()) }
        Column(Modifier.weight(1f)) {
            Text(channelTitle, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            if (channelSubtitle.isNotEmpty()) Text(channelSubtitle, color = ellanexTextSecondary, fontSize = 12.sp,
                style = TextStyle(textDirection = if (channelSubtitleRtl) TextDirection.Rtl else TextDirection.Ltr))
            Text("$channelSubscribedCount مشترك", color = ellanexTextSecondary, fontSize = 11.sp)
        }
        IconButton(loadPinnedMsg) { AppIcon(Icons.Filled.PushPin, "المثبتة") }
        TextButton(onToggleSubscription) {
            Text(if (channelSubscribed) "مشترك" else "اشترك", color = ellanexAccent, fontSize = 13.sp)
        }
        if (editableChannelId != null) IconButton(onSettings) { AppIcon(Icons.Filled.Edit, "تعديل") }
        if (canDeleteChannel) IconButton({ showDeleteChannelConfirmation(editableChannelId) }) { AppIcon(Icons.Filled.Delete, "حذف") }
        IconButton(onSettings) { AppIcon(Icons.Filled.Settings, "الإعدادات") }
    }
}

// A user list's bar above its content: back, title and count, and either the selection actions
// (clear, select all, done) or settings, create and "select". flags, the stable title map and
// the changed ints are the composer's.
@Composable
fun UserlistTopBarContent(
    flags: Int, items: List<HomeApi.UserlistItem>, userlistSelectMode: Boolean, hasSelection: Boolean,
    allSelected: Boolean, userlistTitle: String, userlistTitleRtl: Boolean, userlistTitleStable: Map<String, Any?>,
    onBack: () -> Unit, onSettings: () -> Unit, onCreate: () -> Unit, onSelectedIdsChange: (MutableSet<String>) -> Unit,
    onSelectAll: (Boolean) -> Unit, onDoneSelecting: (Boolean) -> Unit, onStartSelecting: (Boolean) -> Unit,
    content: @Composable () -> Unit, onTitleClick: () -> Unit, changed: Int, changed1: Int, changed2: Int,
) {
    Column {
        Row(Modifier.fillMaxWidth().background(ellanexBg).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { AppIcon(ArrowIcon(true), "رجوع", modifier = Modifier.mirrorRtl()) }
            Text("$userlistTitle (${items.size})", Modifier.weight(1f).clickable(onClick = onTitleClick),
                color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                style = TextStyle(textDirection = if (userlistTitleRtl) TextDirection.Rtl else TextDirection.Ltr))
            if (userlistSelectMode) {
                if (hasSelection) TextButton({ onSelectedIdsChange(mutableSetOf()) }) {
                    Text("مسح", color = ellanexAccent, fontSize = 13.sp)
                }
                TextButton({ onSelectAll(!allSelected) }) {
                    Text(if (allSelected) "إلغاء تحديد الكل" else "تحديد الكل", color = ellanexAccent, fontSize = 13.sp)
                }
                TextButton({ onDoneSelecting(false) }) { Text("تم", color = ellanexAccent, fontSize = 13.sp) }
            } else {
                IconButton(onSettings) { AppIcon(Icons.Filled.Settings, "الإعدادات") }
                IconButton(onCreate) { AppIcon(Icons.Filled.Add, "إنشاء") }
                TextButton({ onStartSelecting(true) }) { Text("تحديد", color = ellanexAccent, fontSize = 13.sp) }
            }
        }
        content()
    }
}

// The specialisations the category filter offers; the empty one is "all".
internal val specCategories: List<String> get() =
    listOf("", "الطب النفسي", "العلاج النفسي", "الإرشاد الأسري", "علاج الإدمان", "الطفل والمراهق", "العلاج الزوجي")

/**
 * The feed's next page: posts and content from the offsets already held, each while it has more.
 * A failed page keeps what was shown and its "more" flags, so the same page can be retried.
 */
suspend fun loadMore(
    pageSize: Int, busy: MutableState<Boolean>, postsMore: MutableState<Boolean>, contentMore: MutableState<Boolean>,
    posts: MutableState<List<HomeApi.PostItem>>, contents: MutableState<List<HomeApi.ContentItem>>, failed: MutableState<Boolean>,
) {
    busy.value = true
    failed.value = false
    try {
        val p = if (postsMore.value) HomeApi.postsPaged(pageSize, posts.value.size) else null
        val c = if (contentMore.value) HomeApi.contentPaged(pageSize, contents.value.size, "all") else null
        // A post published meanwhile shifts the offsets by one, so a repeat is dropped by id.
        p?.let { posts.value = (posts.value + it.items).distinctBy { x -> x.id }; postsMore.value = it.hasMore }
        c?.let { contents.value = (contents.value + it.items).distinctBy { x -> x.id }; contentMore.value = it.hasMore }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}

/**
 * A page of specialists (or trainees in that mode, searched by the query). A reset load starts
 * over from offset 0; a later page appends, and only while hasMore and no other load runs.
 */
suspend fun loadPage(
    pageSize: Int, serverFilter: HomeApi.SpecFilter, loadingPage: MutableState<Boolean>, loadFailed: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>, isTraineesTab: MutableState<Boolean>, items: MutableState<List<HomeApi.SpecialistItem>>,
    query: MutableState<String>, hasMore: MutableState<Boolean>, reset: Boolean,
) {
    if (!reset && (loadingPage.value || loadingMore.value || !hasMore.value || loadFailed.value)) return
    if (reset) loadingPage.value = true else loadingMore.value = true
    loadFailed.value = false
    try {
        val offset = if (reset) 0 else items.value.size
        val page = if (isTraineesTab.value) HomeApi.traineesPaged(pageSize, offset, query.value)
        else HomeApi.specialistsPaged(pageSize, offset, serverFilter)
        items.value = if (reset) page else (items.value + page).distinctBy { it.id }
        hasMore.value = page.size >= pageSize
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loadFailed.value = true
    } finally {
        loadingPage.value = false
        loadingMore.value = false
    }
}

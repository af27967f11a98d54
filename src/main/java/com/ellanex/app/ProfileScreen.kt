package com.ellanex.app

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun noteTypeLabel(t: String) = when (t) { "idea" -> "فكرة"; "issue" -> "مشكلة"; else -> "خطة" }
internal fun notePriorityLabel(p: String) = when (p) { "high" -> "عالية"; "low" -> "منخفضة"; else -> "متوسطة" }
internal fun noteStatusLabel(s: String) = when (s) { "completed" -> "مكتملة"; "in_progress" -> "قيد التنفيذ"; else -> "قيد الانتظار" }
internal fun bookingStatusLabel(s: String) =
    when (s) { "confirmed" -> "مؤكدة"; "completed" -> "مكتملة"; "cancelled" -> "ملغاة"; else -> "بانتظار التأكيد" }

// The signed-in user's own profile: header, contact info and three tabs (posts, plans, sessions).
// onLoggedOut runs when the session turns out to be a guest's.
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
    onEditAccount: () -> Unit = {},
    onOpenChats: () -> Unit = {},
    onStartCall: (Int, String) -> Unit = { _, _ -> },
    onOpenBooking: (HomeApi.Booking) -> Unit = {},
    onOpenSpecialist: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf(HomeApi.UserEnhancedProfile()) }
    var loaded by remember { mutableStateOf(false) }
    val uploadingCover = remember { mutableStateOf(false) }
    var uploadingAvatar by remember { mutableStateOf(false) }
    val currentTab = remember { mutableStateOf("posts") }
    // Null until loaded: the tabs count them as 0.
    val posts = remember { mutableStateOf<List<HomeApi.UserPostItem>?>(null) }
    val notes = remember { mutableStateOf<List<HomeApi.PersonalNoteItem>?>(null) }
    val bookings = remember { mutableStateOf<List<HomeApi.Booking>?>(null) }
    val likedPostIds = remember { mutableStateOf(setOf<Int>()) }
    val zoomedImageUrl = remember { mutableStateOf<String?>(null) }
    val zoomedImageTitle = remember { mutableStateOf<String?>(null) }
    val noteSearchQuery = remember { mutableStateOf("") }
    val noteTypeFilter = remember { mutableStateOf("") }
    val notePriorityFilter = remember { mutableStateOf("") }
    val noteStatusFilter = remember { mutableStateOf("") }
    val selectedNoteDetail = remember { mutableStateOf<HomeApi.PersonalNoteItem?>(null) }
    var showAddNote by remember { mutableStateOf(false) }
    // The info modal's state; the info row's chips fill it.
    var infoModalTitle by remember { mutableStateOf<String?>(null) }
    var infoModalValue by remember { mutableStateOf("") }
    var infoModalActionText by remember { mutableStateOf<String?>(null) }
    var infoModalAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    LaunchedEffect(Unit) {
        if (HomeApi.me().guest) { onLoggedOut(); return@LaunchedEffect }
        profile.value = HomeApi.fetchEnhancedProfile()
        loaded = true
        posts.value = HomeApi.fetchUserPosts(null)
        notes.value = HomeApi.fetchPersonalNotes()
        LoadBookingsAction(bookings)()
    }

    // The uploads end in a toast, which needs the main thread whatever the scope's dispatcher.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            // An expired session is sent to sign-in app-wide (SessionEvents); here the spinner stops.
            try { coverUpload(context, uri, uploadingCover, profile) } catch (e: HomeApi.AuthRequired) { uploadingCover.value = false }
        }
    }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            uploadingAvatar = true
            val (ok, res) = uploadProfileImageFromUri(context, uri, false)
            uploadingAvatar = false
            if (ok) profile.value = profile.value.copy(profilePic = res)
            Toast.makeText(context, if (ok) "تم تحديث الصورة الشخصية بنجاح" else res, Toast.LENGTH_SHORT).show()
        }
    }

    val p = profile.value
    val q = noteSearchQuery.value.trim()
    val shownNotes = notes.value.orEmpty().filter { n ->
        (q.isEmpty() || listOf(n.title, n.description, n.tags).any { it.contains(q, ignoreCase = true) }) &&
            (noteTypeFilter.value.isEmpty() || n.type == noteTypeFilter.value) &&
            (notePriorityFilter.value.isEmpty() || n.priority == notePriorityFilter.value) &&
            (noteStatusFilter.value.isEmpty() || n.status == noteStatusFilter.value)
    }

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        if (!loaded) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = ellanexAccent)
            return@Box
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Box(Modifier.fillMaxWidth().height(190.dp)) {
                    RemoteImage(p.coverPhoto, "صورة الغلاف",
                        Modifier.fillMaxWidth().height(140.dp).background(Brush.linearGradient(EllanexCoverGradient)))
                    IconButton(onBack, Modifier.align(Alignment.TopStart)) {
                        AppIcon(ArrowIcon(true), "رجوع", modifier = Modifier.mirrorRtl())
                    }
                    Row(Modifier.align(Alignment.TopEnd).padding(8.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color.Black.copy(alpha = 0.4f)).clickable { pickCover.launch("image/*") }
                        .padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (uploadingCover.value) CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
                        else Icon(Icons.Filled.CameraAlt, null, Modifier.size(14.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("تغيير الغلاف", color = Color.White, fontSize = 12.sp)
                    }
                    Box(Modifier.align(Alignment.BottomCenter).border(3.dp, ellanexBg, CircleShape)) {
                        NetworkAvatar(p.profilePic, p.name, 96.dp)
                        Box(Modifier.align(Alignment.BottomEnd).size(30.dp).clip(CircleShape).background(ellanexAccent)
                            .clickable { pickAvatar.launch("image/*") }, contentAlignment = Alignment.Center) {
                            if (uploadingAvatar) CircularProgressIndicator(Modifier.size(14.dp), color = ellanexBg, strokeWidth = 2.dp)
                            else Icon(Icons.Filled.CameraAlt, "تغيير الصورة الشخصية", Modifier.size(16.dp), tint = ellanexBg)
                        }
                    }
                }
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(p.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (p.handle.isNotEmpty()) Text("@${p.handle}", color = ellanexTextSecondary, fontSize = 13.sp)
                    if (p.bio.isNotEmpty()) Text(p.bio, color = ellanexTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
                Spacer(Modifier.height(30.dp))
                ProfileInfoItemContent(context, clipboardManager, { profile.value }, { infoModalTitle = it }, { infoModalValue = it },
                    { infoModalActionText = it }, { infoModalAction = it })()
                FlowRow(Modifier.fillMaxWidth().offset(y = (-15).dp).padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProfileLinkButton("المحادثات", onOpenChats)
                    ProfileLinkButton("إعدادات الحساب", onEditAccount)
                    if (p.role == "specialist" || p.role == "trainee") ProfileLinkButton("صفحتي كأخصائي") { onOpenSpecialist(p.handle) }
                }
            }
            item { ProfileTabsItem(posts, currentTab, notes, bookings)(this) }
            when (currentTab.value) {
                "posts" -> {
                    val list = posts.value
                    if (list == null) item { ProfileLoading() }
                    else if (list.isEmpty()) item { ProfileEmptyText("لا توجد منشورات بعد") }
                    else items(list.size, ProfileItemsKey({ (it as HomeApi.UserPostItem).id }, list),
                        ProfileItemsContentType({ ProfileItemsNullType(it) }, list)) { i ->
                        val post = list[i]
                        ProfilePostCard(post, post.id in likedPostIds.value, LikeToggleAction(scope, post, likedPostIds, posts),
                            SharePostAction(context, post), ZoomImageAction(post, zoomedImageUrl, zoomedImageTitle))
                    }
                }
                "plans" -> {
                    item { ProfileNoteFiltersItem(noteSearchQuery, noteTypeFilter, notePriorityFilter, noteStatusFilter)(this) }
                    item {
                        Text("+ إضافة خطة", Modifier.padding(horizontal = 20.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp))
                            .clickable { showAddNote = true }.padding(8.dp), color = ellanexAccent, fontWeight = FontWeight.Bold)
                    }
                    if (notes.value == null) item { ProfileLoading() }
                    else if (shownNotes.isEmpty()) item { NoteEmptyStateItem(noteSearchQuery, noteTypeFilter)(this) }
                    else items(shownNotes.size, ProfileItemsKey({ (it as HomeApi.PersonalNoteItem).id }, shownNotes),
                        ProfileItemsContentType({ ProfileItemsNullType(it) }, shownNotes)) { i ->
                        val note = shownNotes[i]
                        ProfileNoteRow(note, SelectNoteDetailAction(note, selectedNoteDetail), ToggleNoteStatusAction(note, scope, notes))
                    }
                }
                else -> {
                    val list = bookings.value
                    if (list == null) item { ProfileLoading() }
                    else if (list.isEmpty()) item { NoSessionsItem(onBack) }
                    else items(list.size, ProfileItemsKey({ (it as HomeApi.Booking).id }, list),
                        ProfileItemsContentType({ ProfileItemsNullType(it) }, list)) { i ->
                        val b = list[i]
                        ProfileBookingRow(b, BookingClickAction(onOpenBooking, b)) { onStartCall(b.id, b.withName) }
                    }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    infoModalTitle?.let { title ->
        AlertDialog(
            onDismissRequest = { infoModalTitle = null },
            title = { Text(title) },
            text = { Text(infoModalValue) },
            confirmButton = {
                val action = infoModalAction
                if (action != null) TextButton({ infoModalTitle = null; action() }) { Text(infoModalActionText.orEmpty(), color = ellanexAccent) }
            },
            dismissButton = { TextButton({ infoModalTitle = null }) { Text("إغلاق") } },
        )
    }

    zoomedImageUrl.value?.let { url ->
        Dialog({ zoomedImageUrl.value = null }) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ellanexBg).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(zoomedImageTitle.value.orEmpty(), color = Color.White, fontWeight = FontWeight.Bold)
                RemoteImage(url, zoomedImageTitle.value.orEmpty(), Modifier.fillMaxWidth().height(320.dp).padding(vertical = 8.dp), ContentScale.Fit)
                TextButton({ zoomedImageUrl.value = null }) { Text("إغلاق", color = ellanexAccent) }
            }
        }
    }

    selectedNoteDetail.value?.let { note ->
        AlertDialog(
            onDismissRequest = { selectedNoteDetail.value = null },
            title = { Text(note.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (note.description.isNotEmpty()) Text(note.description)
                    Text("${noteTypeLabel(note.type)} • أهمية ${notePriorityLabel(note.priority)} • ${noteStatusLabel(note.status)}", fontSize = 13.sp)
                    if (note.tags.isNotEmpty()) Text("#${note.tags}", fontSize = 13.sp)
                    if (note.createdAt.isNotEmpty()) Text(note.createdAt, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton({ selectedNoteDetail.value = null; ToggleNoteStatusAction(note, scope, notes)() }) {
                    Text(if (note.status == "completed") "إعادة فتحها" else "تحديد كمكتملة", color = ellanexAccent)
                }
            },
            dismissButton = {
                TextButton({
                    selectedNoteDetail.value = null
                    scope.launch { HomeApi.deletePersonalNote(note.id); notes.value = HomeApi.fetchPersonalNotes() }
                }) { Text("حذف", color = EllanexError) }
            },
        )
    }

    if (showAddNote) AddNoteDialog({ showAddNote = false }) { title, description, type, priority ->
        val ok = HomeApi.createPersonalNote(title, description, type, priority)
        if (ok) { notes.value = HomeApi.fetchPersonalNotes(); showAddNote = false }
        ok
    }
}

@Composable
private fun ProfileLinkButton(label: String, onClick: () -> Unit) {
    Text(label, Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, ellanexGlassBorder, RoundedCornerShape(12.dp))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp), color = Color.White, fontSize = 12.sp)
}

@Composable
private fun ProfileLoading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellanexAccent) }
}

@Composable
private fun ProfileEmptyText(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(32.dp), color = ellanexTextSecondary, fontSize = 14.sp)
}

@Composable
private fun ProfileCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp))
        .background(ellanexGlassCard).border(1.dp, ellanexGlassBorder, RoundedCornerShape(14.dp)).then(modifier).padding(14.dp)) { content() }
}

@Composable
private fun ProfilePostCard(post: HomeApi.UserPostItem, liked: Boolean, onLike: () -> Unit, onShare: () -> Unit, onZoom: () -> Unit) {
    // Read as one post by accessibility services; its buttons stay their own.
    ProfileCard(Modifier.semantics(mergeDescendants = true) {}) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NetworkAvatar(post.userAvatar, post.userName, 32.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(post.userName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(post.createdAt, color = ellanexTextSecondary, fontSize = 11.sp)
            }
            if (post.category.isNotEmpty()) Text(post.category, color = ellanexAccent, fontSize = 11.sp)
        }
        Text(post.content, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
        if (post.image.isNotEmpty()) {
            RemoteImage(post.image, "صورة المنشور", Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.05f)).semantics { contentDescription = "تكبير الصورة" }.clickable(onClick = onZoom))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onLike) {
                Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (liked) "إلغاء الإعجاب" else "إعجاب",
                    tint = if (liked) EllanexFollowRed else ellanexTextSecondary)
            }
            Text("${post.likesCount}", color = ellanexTextSecondary, fontSize = 13.sp)
            Spacer(Modifier.width(16.dp))
            Icon(Icons.Outlined.ChatBubbleOutline, null, Modifier.size(18.dp), tint = ellanexTextSecondary)
            Spacer(Modifier.width(4.dp))
            Text("${post.commentsCount}", color = ellanexTextSecondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            IconButton(onShare) { Icon(Icons.Filled.Share, "مشاركة", tint = ellanexTextSecondary) }
        }
    }
}

@Composable
private fun ProfileNoteRow(note: HomeApi.PersonalNoteItem, onOpen: () -> Unit, onToggle: () -> Unit) {
    val done = note.status == "completed"
    ProfileCard(Modifier.clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onToggle) {
                Icon(if (done) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    if (done) "إلغاء الاكتمال" else "تحديد كمكتملة", tint = if (done) EllanexSuccess else ellanexTextSecondary)
            }
            Column(Modifier.weight(1f)) {
                Text(note.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${noteTypeLabel(note.type)} • ${notePriorityLabel(note.priority)} • ${noteStatusLabel(note.status)}",
                    color = ellanexTextSecondary, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun ProfileBookingRow(b: HomeApi.Booking, onOpen: () -> Unit, onJoin: () -> Unit) {
    ProfileCard(Modifier.clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NetworkAvatar(b.withPic, b.withName, 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(b.withName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${b.date} • ${"%02d".format(b.hour)}:00", color = ellanexTextSecondary, fontSize = 12.sp)
                Text(bookingStatusLabel(b.status), color = ellanexAccent, fontSize = 12.sp)
            }
            if (b.status == "confirmed") TextButton(onJoin) { Text("انضمام", color = ellanexAccent) }
        }
    }
}

// New note: title, description, type and priority; save returns whether the server took it.
@Composable
private fun AddNoteDialog(onDismiss: () -> Unit, save: suspend (String, String, String, String) -> Boolean) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("plan") }
    var priority by remember { mutableStateOf("medium") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = EllanexProfileCard,
        title = { Text("إضافة خطة", color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainField(title, { title = it }, "العنوان", KeyboardType.Text)
                PlainField(description, { description = it }, "الوصف", KeyboardType.Text)
                ChipRow(listOf("plan", "idea", "issue"), type, ::noteTypeLabel) { type = it }
                ChipRow(listOf("high", "medium", "low"), priority, ::notePriorityLabel) { priority = it }
                err?.let { Text(it, color = EllanexError, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton({
                if (title.isBlank()) { err = "اكتب عنوانًا"; return@TextButton }
                busy = true
                scope.launch {
                    if (!save(title.trim(), description.trim(), type, priority)) err = "تعذر حفظ الخطة"
                    busy = false
                }
            }, enabled = !busy) { Text("حفظ", color = ellanexAccent) }
        },
        dismissButton = { TextButton(onDismiss) { Text("إلغاء") } },
    )
}

@Composable
private fun ChipRow(values: List<String>, selected: String, label: (String) -> String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v -> FilterChip(label(v), v == selected) { onSelect(v) } }
    }
}

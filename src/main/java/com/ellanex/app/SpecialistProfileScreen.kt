/*
 * Shows one specialist's profile in a lazy list and fills it from several HomeApi calls. The whole
 * body is keyed by handle, so every remembered state starts fresh when the handle changes. The
 * first effect resolves the handle, loads the details, then starts parallel loads that each fill
 * their own state holder. Those holders are passed to the hero, reviews, booking and post-dialog
 * pieces, which share them with the overlays drawn below the list. Posts load in a separate effect
 * that a counter can restart after posting, and a toast message clears itself after three seconds.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// A specialist's page by handle ("me" is one's own): the hero, booking, reviews, posts about them
// and their content; on one's own page the gear menu instead of booking.
@Composable
fun SpecialistProfileScreen(
    handle: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onContactChat: (String, String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDashboard: () -> Unit,
) = key(handle) {
    // Coroutines launched here are cancelled when the screen leaves composition. Follow, reviews,
    // posting and logout all run in this scope.
    val scope = rememberCoroutineScope()
    // Null both before loading finishes and when the profile is not found, so the screen uses
    // `loading` to tell these two cases apart.
    val details = remember { mutableStateOf<HomeApi.SpecialistDetails?>(null) }
    // Starts true so the spinner shows until the first effect has an answer or gives up.
    var loading by remember { mutableStateOf(true) }
    // False until proven otherwise. When true, the booking section, the "write about" button and
    // the marketing visit are all skipped.
    var isOwnProfile by remember { mutableStateOf(false) }
    // Starts as guest and is only updated once `me()` answers.
    val isGuest = remember { mutableStateOf(true) }
    val toastMsg = remember { mutableStateOf<String?>(null) }
    val enhanced = remember { mutableStateOf<HomeApi.EnhancedUser?>(null) }
    val level = remember { mutableStateOf<HomeApi.SpecialistLevel?>(null) }
    val identityCard = remember { mutableStateOf<HomeApi.IdentityCard?>(null) }
    val showIdentity = remember { mutableStateOf(false) }
    val zoomCover = remember { mutableStateOf(false) }
    val zoomAvatar = remember { mutableStateOf(false) }
    val showGearMenu = remember { mutableStateOf(false) }
    var showTableSettings by remember { mutableStateOf(false) }
    // following and followersCount stay false and 0 unless `userEnhanced` returns a user.
    val following = remember { mutableStateOf(false) }
    val followersCount = remember { mutableStateOf(0) }
    val followBusy = remember { mutableStateOf(false) }
    val followErr = remember { mutableStateOf<String?>(null) }
    // avg and ratingCount take the rating ledger's values when it has ratings, and otherwise the
    // profile's own rating fields.
    val avg = remember { mutableStateOf(0.0) }
    val ratingCount = remember { mutableStateOf(0) }
    val reviews = remember { mutableStateOf<List<HomeApi.SpecialistReview>>(emptyList()) }
    // reviewsTotal is the ledger's count, which is 0 when the ledger has no ratings even if the
    // profile reports some.
    val reviewsTotal = remember { mutableStateOf(0) }
    val reviewsBusy = remember { mutableStateOf(false) }
    // Stays true until both the reviews list and the average have arrived.
    val reviewsLoading = remember { mutableStateOf(true) }
    var posts by remember { mutableStateOf<List<HomeApi.SpecialistPost>>(emptyList()) }
    // Incrementing this restarts the posts effect, which refetches the list.
    var postsReload by remember { mutableIntStateOf(0) }
    var content by remember { mutableStateOf<List<HomeApi.ContentPost>>(emptyList()) }
    var showPostDialog by remember { mutableStateOf(false) }

    // Runs once per handle, because `key(handle)` gives each handle its own composition. Each
    // `launch` inside is a child of this effect and is cancelled along with it.
    LaunchedEffect(Unit) {
        val me = HomeApi.me()
        isGuest.value = me.guest
        // For example, handle "me" with `me.handle` "sara" loads "sara". An empty key means a
        // guest asked for their own page, or the handle itself was empty.
        val key = if (handle == "me") me.handle else handle
        // A guest has no page of their own.
        if (key.isEmpty()) { loading = false; if (me.guest) onNeedLogin(); return@LaunchedEffect }
        val d = HomeApi.specialistProfile(key)
        // This matches on either the cached user id or the handle. It is never true for a guest or
        // for a missing profile.
        isOwnProfile = d != null && !me.guest && (d.id == HomeApi.cachedUserId.toString() || d.handle == me.handle)
        details.value = d
        loading = false
        // Loading is already false at this point, so a null profile shows the not-found message
        // and no further calls run.
        if (d == null) return@LaunchedEffect
        if (!isOwnProfile) launch { HomeApi.marketingVisit(d.id) }
        // These loads run concurrently and each writes only its own state, so the order in which
        // they finish does not matter.
        launch {
            enhanced.value = HomeApi.userEnhanced(d.id)?.also {
                following.value = it.isFollowing
                followersCount.value = it.followersCount
            }
        }
        // The level is requested in the user's own currency.
        launch { level.value = HomeApi.specialistLevel(d.id, HomeApi.userCurrency()) }
        launch { identityCard.value = HomeApi.professionalIdentity(d.id) }
        launch { content = HomeApi.specialistContent(d.id) }
        launch {
            // Reviews are fetched first. reviewsLoading is cleared only after the average call
            // that follows has also returned.
            reviews.value = HomeApi.specialistReviews(d.id)
            // The ledger's count is every rating, so "more" shows while fewer are loaded.
            val (a, n) = HomeApi.specialistRatingAvg(d.id)
            // Example: a ledger of (4.5, 2) gives avg 4.5, count 2 and total 2. A ledger of (any,
            // 0) falls back to d.rating and d.ratingCount, with total 0.
            avg.value = if (n > 0) a else d.rating
            ratingCount.value = if (n > 0) n else d.ratingCount
            reviewsTotal.value = n
            reviewsLoading.value = false
        }
    }
    // This runs with null details first and does nothing. It runs again once details arrive and
    // after every postsReload increment, fetching up to 20 posts by handle.
    LaunchedEffect(details.value, postsReload) {
        details.value?.let { posts = HomeApi.specialistPosts(it.handle, 20) }
    }
    // Each new non-null message restarts the three-second timer. Setting the same text again does
    // not change the state, so the timer is not restarted.
    LaunchedEffect(toastMsg.value) {
        if (toastMsg.value != null) { delay(3000); toastMsg.value = null }
    }

    // Children are stacked in order, so the back button and toast drawn after the list sit on top
    // of it.
    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        val d = details.value
        // The loading check comes first so that the null details during loading show the spinner
        // rather than "not found".
        when {
            loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = ellanexAccent)
            d == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("لم يتم العثور على الأخصائي", color = ellanexTextPrimary, fontSize = 16.sp)
                TextButton(onBack) { Text("رجوع", color = ellanexAccent) }
            }
            else -> {
                // An empty display name falls back to the handle.
                val displayName = d.displayName.ifEmpty { d.handle }
                // The single specialty is used only when specializations is empty. Blank entries
                // are dropped, so an empty specialty or language adds no chip.
                val chips = (d.specializations.ifEmpty { listOf(d.specialty) } + d.languages + d.experience).filter { it.isNotBlank() }
                // The hero receives the state holders themselves, so the zoom, identity, gear-menu
                // and follow flags it holds are the same ones the overlays and error item below
                // read.
                val hero = SpecialistHeroItem(
                    d, displayName, d.roleLabel.ifEmpty { null }, d.verified, chips, zoomCover, zoomAvatar, isGuest,
                    toastMsg, onNeedLogin, scope, followErr, following, followersCount, onContactChat, enhanced, handle,
                    identityCard, showIdentity, onOpenSettings, isOwnProfile, avg, ratingCount, followBusy, level, showGearMenu,
                )
                // The reviews item gets the details holder rather than `d`.
                val reviewsItem = SpecialistReviewsItem(details, scope, reviewsBusy, reviews, reviewsTotal, avg, ratingCount, reviewsLoading)
                LazyColumn(Modifier.fillMaxSize()) {
                    item { with(hero) { Content() } }
                    // While a follow error is set, it appears as its own list item just under the
                    // hero.
                    followErr.value?.let { err -> item { Box(Modifier.padding(12.dp)) { ToastBanner(true, err) } } }
                    // The about card appears only when bio or qualification has text, and each
                    // line inside is shown only if non-empty.
                    if (d.bio.isNotEmpty() || d.qualification.isNotEmpty()) item {
                        SpecCard {
                            Text("نبذة", color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            if (d.bio.isNotEmpty()) Text(d.bio, color = EllanexTagText, fontSize = 14.sp)
                            if (d.qualification.isNotEmpty()) Text(d.qualification, color = ellanexTextSecondary, fontSize = 13.sp)
                        }
                    }
                    // Booking is offered only on someone else's page.
                    if (!isOwnProfile) item { BookingSection(d.id, onNeedLogin, toastMsg) }
                    item { reviewsItem(this) }
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("منشورات عن الأخصائي", color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            if (!isOwnProfile) TextButton({ showPostDialog = true }) { Text("اكتب عنه", color = ellanexAccent) }
                        }
                    }
                    // This empty message also shows while the first posts request is still in
                    // flight.
                    if (posts.isEmpty()) item {
                        Text("لا توجد منشورات بعد", Modifier.padding(horizontal = 16.dp), color = ellanexTextSecondary, fontSize = 13.sp)
                    }
                    // Keys are prefixed "p" and "c" because posts and content share one
                    // LazyColumn, where keys must be unique. A post and a content item with the
                    // same id would otherwise collide.
                    items(posts, key = { "p${it.id}" }) { p -> SpecialistPostCard(p) }
                    if (content.isNotEmpty()) item {
                        Text("محتوى الأخصائي", Modifier.padding(16.dp), color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    items(content, key = { "c${it.id}" }) { c ->
                        SpecCard {
                            Text(c.title, color = ellanexTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            if (c.description.isNotEmpty()) Text(c.description, color = ellanexTextSecondary, fontSize = 13.sp, maxLines = 3)
                        }
                    }
                    item { Spacer(Modifier.height(24.dp)) }
                }
                // The menu is composed on every loaded profile but opens only when showGearMenu is
                // set. It is anchored to the top end, below the status area.
                Box(Modifier.align(Alignment.TopEnd).padding(top = 40.dp)) {
                    DropdownMenu(showGearMenu.value, { showGearMenu.value = false }) {
                        GearItem("إعدادات الحساب", showGearMenu) { onOpenSettings() }
                        GearItem("إعدادات الجدول", showGearMenu) { showTableSettings = true }
                        GearItem("لوحة التحكم", showGearMenu) { onOpenDashboard() }
                        // Logout runs in the screen scope. The coroutine's own scope is passed to
                        // the logout object.
                        GearItem("تسجيل الخروج", showGearMenu) { scope.launch { SpecialistProfileScreenLogout(onNeedLogin)(this) } }
                    }
                }
                // ZoomView shows this gradient in place of the cover when coverPhoto is empty.
                if (zoomCover.value) ZoomView(d.coverPhoto, "صورة الغلاف", { zoomCover.value = false }) {
                    Box(Modifier.fillMaxWidth().height(160.dp).background(Brush.horizontalGradient(EllanexCoverGradient)))
                }
                // The placeholder avatar is given an empty url and only the name.
                if (zoomAvatar.value) ZoomView(d.profilePic, displayName, { zoomAvatar.value = false }) {
                    NetworkAvatar("", displayName, 200.dp)
                }
                // Both a loaded card and the flag are required, so the flag alone shows nothing if
                // the card never loaded.
                identityCard.value?.takeIf { showIdentity.value }?.let { card ->
                    AlertDialog(
                        { showIdentity.value = false },
                        confirmButton = { TextButton({ showIdentity.value = false }) { Text("إغلاق", color = ellanexAccent) } },
                        title = { Text("الهوية المهنية", color = ellanexTextPrimary) },
                        text = { SpecPicture(card.url, "بطاقة الهوية المهنية", Modifier.fillMaxWidth().aspectRatio(1f), ContentScale.Fit) },
                        containerColor = EllanexProfileCard,
                    )
                }
                // After a successful post, the dialog closes and the counter increments, which
                // refetches the posts list.
                if (showPostDialog) SpecialistPostDialog(d.id, displayName, scope, toastMsg, onNeedLogin, { showPostDialog = false }) {
                    showPostDialog = false
                    postsReload++
                }
                // This is opened only from the gear menu's schedule item.
                if (showTableSettings) TableSettingsDialog { showTableSettings = false }
            }
        }
        // The back button sits outside the `when`, so it is available during loading and on the
        // not-found message.
        IconButton(onBack, Modifier.align(Alignment.TopStart).padding(4.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))) {
            AppIcon(ArrowIcon(true), "رجوع", modifier = Modifier.mirrorRtl())
        }
        // Drawn last so the toast covers the list and overlays at the bottom.
        toastMsg.value?.let { msg ->
            Box(Modifier.align(Alignment.BottomCenter).padding(16.dp)) { ToastBanner(false, msg) }
        }
    }
}

/**
 * The menu is closed before the item's action runs, so actions that open dialogs do not leave the
 * menu open behind them.
 */
@Composable
private fun GearItem(text: String, showGearMenu: MutableState<Boolean>, onClick: () -> Unit) {
    DropdownMenuItem({ Text(text) }, { showGearMenu.value = false; onClick() })
}

// A full-screen picture to pinch-zoom; without a url the placeholder stands in.
@Composable
private fun ZoomView(url: String, description: String, onDismiss: () -> Unit, placeholder: @Composable () -> Unit) {
    // Scale starts at 1 each time the viewer opens, because the viewer leaves composition when it
    // is closed.
    val scale = remember { mutableStateOf(1f) }
    // Turning off the platform width lets the dialog cover the whole screen.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // The gesture handler is installed once and writes the zoom factor into `scale`.
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectImageZoom(scale) }) {
            // graphicsLayer scales only the drawing, so layout size and centring stay as at scale
            // 1.
            Box(Modifier.align(Alignment.Center).graphicsLayer { scaleX = scale.value; scaleY = scale.value }) {
                if (url.isEmpty()) placeholder() else SpecPicture(url, description, Modifier.fillMaxWidth(), ContentScale.Fit)
            }
            IconButton(onDismiss, Modifier.align(Alignment.TopEnd).padding(8.dp)) { AppIcon(Icons.Filled.Close, "إغلاق") }
        }
    }
}

/**
 * Header with the author's avatar, name, time and category tag, then the text and like and comment
 * counts.
 */
@Composable
private fun SpecialistPostCard(p: HomeApi.SpecialistPost) {
    SpecCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NetworkAvatar(p.userPic, p.userName, 32.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(p.userName, color = ellanexTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(p.timeText, color = ellanexTextSecondary, fontSize = 11.sp)
            }
            SpecTag(p.categoryLabel)
        }
        Text(p.content, color = EllanexTagText, fontSize = 14.sp)
        Text("${p.likesCount} إعجاب · ${p.commentsCount} تعليق", color = ellanexTextSecondary, fontSize = 12.sp)
    }
}

// Writing about the specialist: a section, the text and, for an evaluation, the stars.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SpecialistPostDialog(
    specialistId: String, name: String, scope: kotlinx.coroutines.CoroutineScope, toastMsg: MutableState<String?>,
    onNeedLogin: () -> Unit, onDismiss: () -> Unit, onPosted: () -> Unit,
) {
    // These states reset on each opening, because the dialog leaves composition when it is
    // dismissed.
    val busy = remember { mutableStateOf(false) }
    // Section defaults to the general tag, the first one in the list below.
    val section = remember { mutableStateOf("عام") }
    val text = remember { mutableStateOf("") }
    // Zero means no star is chosen.
    val stars = remember { mutableStateOf(0) }
    AlertDialog(
        onDismiss,
        confirmButton = {
            TextButton({
                // The screen scope is used, so a submit already started continues even if the
                // dialog is dismissed. The button is disabled while busy is set.
                scope.launch { submitSpecialistPost(specialistId, { showToast(toastMsg, it) }, onPosted, onNeedLogin, busy, section, text, stars) }
            }, enabled = !busy.value) { Text("نشر", color = ellanexAccent) }
        },
        dismissButton = { TextButton(onDismiss) { Text("إلغاء", color = ellanexTextSecondary) } },
        title = { Text("اكتب عن $name", color = ellanexTextPrimary, fontSize = 17.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a tag selects it. Only the evaluation tag shows the stars, and stars
                    // keep their value if another section is chosen.
                    listOf("عام", "إنجاز", "تقييم", "مشكلة").forEach { s -> SpecTag(s, section.value == s) { section.value = s } }
                }
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("ما الذي تود مشاركته؟") }, minLines = 3)
                if (section.value == "تقييم") Row {
                    // Tapping star i sets stars to i, and every star up to that number lights up.
                    // For example, stars = 3 lights the first three.
                    for (i in 1..5) IconButton({ stars.value = i }, Modifier.size(36.dp)) {
                        AppIcon(Icons.Filled.Star, "$i نجوم", tint = if (i <= stars.value) EllanexStar else EllanexDivider)
                    }
                }
                // The spinner appears under the fields while busy is set.
                if (busy.value) CircularProgressIndicator(Modifier.size(22.dp), color = ellanexAccent)
            }
        },
        containerColor = EllanexProfileCard,
    )
}

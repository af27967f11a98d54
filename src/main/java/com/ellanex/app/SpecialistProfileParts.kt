/*
 * Pieces of the specialist profile page. HeroSection builds the header from the details and user
 * it is given, using the details' pictures first and the user's as a fallback. isOwnProfile
 * switches it between follow and contact buttons and the account button plus gear menu. Every
 * action is a callback, so all state stays with the caller. ReviewsCard and HeroSection share
 * SpecCard, SpecTag, SpecStars and SpecPicture for their look. showToast and readBytesFromUri are
 * plain helpers: one sets the toast state, and the other reads a content URI into memory.
 */
package com.ellanex.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Parts that only the specialist profile screen and its helpers call.

// The top of a specialist's page: cover and avatar (tap to zoom), name, role, level and price,
// chips, rating and followers, then follow and contact (or, on one's own page, the account and
// the gear menu) and the identity card when there is one.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HeroSection(
    details: HomeApi.SpecialistDetails, user: HomeApi.EnhancedUser?, displayName: String, roleLabel: String,
    verified: Boolean, avg: Double, ratingCount: Int, following: Boolean, followBusy: Boolean, followersCount: Int,
    level: HomeApi.SpecialistLevel?, compact: Boolean, chips: List<String>, hasIdentity: Boolean,
    onZoomCover: () -> Unit, onZoomAvatar: () -> Unit, onFollow: () -> Unit, onContact: () -> Unit,
    onShowIdentity: () -> Unit, onOpenSettings: () -> Unit, onGearMenu: () -> Unit, isOwnProfile: Boolean,
) {
    // An empty cover in details falls back to the user's cover. If both are empty, cover stays
    // empty and only the gradient shows.
    val cover = details.coverPhoto.ifEmpty { user?.coverPhoto.orEmpty() }
    val pic = details.profilePic.ifEmpty { user?.profilePic.orEmpty() }
    Column(Modifier.fillMaxWidth()) {
        // Compact mode shrinks the header from 140dp to 90dp, but the avatar overhang below it
        // stays the same.
        Box(Modifier.fillMaxWidth().height(if (compact) 90.dp else 140.dp)) {
            // The gradient sits under the picture, so it shows while the cover loads or when there
            // is none. The whole area stays tappable for zoom either way.
            Box(
                Modifier.fillMaxSize().background(Brush.horizontalGradient(EllanexCoverGradient))
                    .semantics { contentDescription = "صورة الغلاف" }.clickable(onClick = onZoomCover)
            ) { if (cover.isNotEmpty()) SpecPicture(cover, null, Modifier.fillMaxSize()) }
            // The gear appears only on one's own page. It is drawn after the cover, so it sits on
            // top of it.
            if (isOwnProfile) IconButton(onGearMenu, Modifier.align(Alignment.TopEnd)) {
                AppIcon(Icons.Filled.Settings, "الإعدادات")
            }
            // The avatar frame is 94dp (88dp plus 3dp on each side), aligned to the bottom and
            // pushed 44dp down. Its lower edge therefore ends 44dp below the header, and the 3dp
            // background ring sets it off from the cover.
            Box(
                Modifier.align(Alignment.BottomCenter).offset(y = 44.dp).clip(CircleShape).background(ellanexBg)
                    .padding(3.dp).semantics { contentDescription = "الصورة الشخصية" }.clickable(onClick = onZoomAvatar)
            ) { NetworkAvatar(pic, displayName, 88.dp) }
        }
        // The 52dp spacer clears that 44dp overhang, leaving 8dp before the name.
        Spacer(Modifier.height(52.dp))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(displayName, color = ellanexTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (verified) {
                    Spacer(Modifier.width(6.dp))
                    AppIcon(Icons.Filled.Verified, "موثّق", tint = ellanexAccent, modifier = Modifier.size(20.dp))
                }
            }
            Text(roleLabel, color = ellanexTextSecondary, fontSize = 14.sp)
            if (level != null) {
                // The level part is never empty, so only an empty priceLine gets dropped. Level 3
                // with no price shows just the level text; otherwise both parts are joined with a
                // middle dot.
                Text(
                    listOf("المستوى ${level.level}", level.priceLine).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = ellanexAccentLight, fontSize = 13.sp
                )
            }
            if (chips.isNotEmpty()) FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) { chips.forEach { SpecTag(it) } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                SpecStars(avg)
                Spacer(Modifier.width(6.dp))
                // Shows the same avg that the stars round, to one decimal, next to the number of
                // ratings.
                Text("%.1f (%d)".format(avg, ratingCount), color = ellanexTextPrimary, fontSize = 13.sp)
                Spacer(Modifier.width(16.dp))
                Text("$followersCount متابع", color = ellanexTextPrimary, fontSize = 13.sp)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                if (isOwnProfile) {
                    OutlinedButton(onOpenSettings) { Text("تعديل الحساب", color = ellanexTextPrimary) }
                } else {
                    // The button is disabled while a follow request is busy, so taps cannot pile
                    // up. Its colours and text flip with following.
                    Button(
                        onFollow, enabled = !followBusy,
                        colors = ButtonDefaults.buttonColors(if (following) EllanexTagBg else ellanexAccent)
                    ) { Text(if (following) "إلغاء المتابعة" else "متابعة", color = if (following) ellanexTextPrimary else ellanexBg) }
                    OutlinedButton(onContact) { Text("تواصل", color = ellanexTextPrimary) }
                }
                // Shown on both one's own profile and others' whenever hasIdentity is true.
                if (hasIdentity) OutlinedButton(onShowIdentity) {
                    AppIcon(Icons.Filled.Badge, null, tint = ellanexAccent, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("الهوية المهنية", color = ellanexTextPrimary)
                }
            }
        }
    }
}

// Average rating, total, the reviews loaded so far and "more" while the server has more.
@Composable
fun ReviewsCard(
    avg: Double, ratingCount: Int, reviews: List<HomeApi.SpecialistReview>, reviewsLoading: Boolean,
    canLoadMore: Boolean, loadingMore: Boolean, onLoadMore: () -> Unit,
) {
    // Inside the card, a divider is placed before every review except the first, so no line sits
    // above the first or below the last.
    SpecCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("التقييمات", color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            SpecStars(avg)
            Spacer(Modifier.width(6.dp))
            Text("%.1f · %d تقييم".format(avg, ratingCount), color = ellanexTextSecondary, fontSize = 12.sp)
        }
        when {
            // Loading is checked first, so an empty list does not show the no-reviews text until
            // loading ends.
            reviewsLoading -> CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally), color = ellanexAccent)
            reviews.isEmpty() -> Text("لا توجد تقييمات بعد", color = ellanexTextSecondary, fontSize = 13.sp)
            else -> reviews.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider(color = EllanexDivider)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NetworkAvatar(r.userPic, r.userName, 28.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(r.userName, color = ellanexTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    SpecStars(r.rating)
                }
                // An empty comment is skipped, leaving just the name, the stars and the date.
                if (r.comment.isNotEmpty()) Text(r.comment, color = EllanexTagText, fontSize = 13.sp)
                Text(r.createdAt, color = ellanexTextSecondary, fontSize = 11.sp)
            }
        }
        // Whether this button shows depends only on canLoadMore, not on reviewsLoading. While
        // loadingMore is true it is disabled, and a small spinner replaces its label.
        if (canLoadMore) TextButton(onLoadMore, Modifier.align(Alignment.CenterHorizontally), enabled = !loadingMore) {
            if (loadingMore) CircularProgressIndicator(Modifier.size(18.dp), color = ellanexAccent, strokeWidth = 2.dp)
            else Text("عرض المزيد", color = ellanexAccent)
        }
    }
}

// A card of the profile palette.
@Composable
fun SpecCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // The outer padding comes before clip, so it acts as a margin outside the card. The 14dp after
    // the border is the inner padding.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp))
            .background(EllanexProfileCard).border(1.dp, EllanexProfileCardBorder, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

// A small label; a selected one stands out, and one with onClick can be tapped.
@Composable
fun SpecTag(text: String, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) ellanexAccent else EllanexTagBg)
            .border(1.dp, EllanexTagBorder, RoundedCornerShape(50))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selected) ellanexBg else EllanexTagText, fontSize = 12.sp
    )
}

// Five stars, filled up to the rounded rating.
@Composable
fun SpecStars(rating: Double) {
    Row {
        // Math.round rounds halves up: 3.5 fills four stars and 3.49 fills three. A rating above 5
        // still fills only five.
        for (i in 1..5) AppIcon(
            Icons.Filled.Star, null, tint = if (i <= Math.round(rating)) EllanexStar else EllanexDivider,
            modifier = Modifier.size(14.dp)
        )
    }
}

// A picture loaded from url (absolute, or a path on the API's host); nothing shows until it loads.
@Composable
fun SpecPicture(url: String, description: String?, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val image = rememberRemoteImage(url)
    // Unlike RemoteImage, there is no wrapping Box, so nothing takes up the modifier's size until
    // the bitmap exists.
    image?.let { Image(it, description, modifier, contentScale = contentScale) }
}

// The screen shows toastMsg while it is set.
fun showToast(toastMsg: MutableState<String?>, text: String) {
    // Only sets the value; nothing here clears it.
    toastMsg.value = text
}

// The whole content behind a picked receipt, or null when it can't be read.
fun readBytesFromUri(context: Context, uri: Uri): ByteArray? =
    try { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }

package com.ellanex.app

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Parts that only the specialist profile screen's pieces call. Until that screen's issue the
// composables show their names, as the screen itself does.

@Composable
fun HeroSection(
    details: HomeApi.SpecialistDetails, user: HomeApi.EnhancedUser?, displayName: String, roleLabel: String,
    verified: Boolean, avg: Double, ratingCount: Int, following: Boolean, followBusy: Boolean, followersCount: Int,
    level: HomeApi.SpecialistLevel?, compact: Boolean, chips: List<String>, hasIdentity: Boolean,
    onZoomCover: () -> Unit, onZoomAvatar: () -> Unit, onFollow: () -> Unit, onContact: () -> Unit,
    onShowIdentity: () -> Unit, onOpenSettings: () -> Unit, onGearMenu: () -> Unit, isOwnProfile: Boolean,
) {
    Text("HeroSection")
}

@Composable
fun ReviewsCard(
    avg: Double, ratingCount: Int, reviews: List<HomeApi.SpecialistReview>, reviewsLoading: Boolean,
    canLoadMore: Boolean, loadingMore: Boolean, onLoadMore: () -> Unit,
) {
    Text("ReviewsCard")
}

// The screen shows toastMsg while it is set.
fun showToast(toastMsg: MutableState<String?>, text: String) {
    toastMsg.value = text
}

// The whole content behind a picked receipt, or null when it can't be read.
fun readBytesFromUri(context: Context, uri: Uri): ByteArray? =
    try { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }

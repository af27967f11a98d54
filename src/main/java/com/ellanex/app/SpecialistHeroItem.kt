/*
 * Draws the header item of a specialist profile list and routes its button taps into state that
 * the hosting screen passes in. Content reads the current values of those MutableState holders
 * each time it composes, hands them to HeroSection, and wraps the click handlers in remembered
 * lambdas. A follow tap runs SpecialistProfileScreenFollow in the supplied coroutine scope and
 * passes it the busy, error, following, follower-count and toast states to update. A contact tap
 * checks the id and picks a display name before calling onContactChat.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * عنصر الرأس في قائمة الملف التخصصي: غلاف وأفاتار قابلان للتكبير، الاسم
 * والتخصص، التقييم والمتابعون، وأزرار (متابعة · تواصل · الهوية الموثّقة)
 * وقائمة الإعدادات.
 */
internal class SpecialistHeroItem(
    private val details: HomeApi.SpecialistDetails,
    private val displayName: String,
    private val roleLabel: String?,
    private val verified: Boolean,
    private val chips: List<String>,
    private val zoomCover: MutableState<Boolean>,
    private val zoomAvatar: MutableState<Boolean>,
    private val isGuest: MutableState<Boolean>,
    private val toastMsg: MutableState<String?>,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val followErr: MutableState<String?>,
    private val following: MutableState<Boolean>,
    private val followersCount: MutableState<Int>,
    private val onContactChat: (String, String) -> Unit,
    private val enhanced: MutableState<HomeApi.EnhancedUser?>,
    private val handle: String,
    private val identityCard: MutableState<HomeApi.IdentityCard?>,
    private val showIdentity: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val isOwnProfile: Boolean,
    private val avg: MutableState<Double>,
    private val ratingCount: MutableState<Int>,
    private val followBusy: MutableState<Boolean>,
    private val level: MutableState<HomeApi.SpecialistLevel?>,
    private val showGearMenu: MutableState<Boolean>,
) {
    /**
     * Guests get a toast and the login callback and nothing is launched; otherwise the follow
     * object is built and invoked with the launched coroutine's scope.
     */
    private fun onFollowClicked() {
        if (isGuest.value) {
            showToast(toastMsg, "سجل دخولك أولاً لمتابعة الأخصائي"); onNeedLogin(); return
        }
        val id = details.id
        // An empty id ends the tap silently, with no toast.
        if (id.isEmpty()) return
        scope.launch {
            SpecialistProfileScreenFollow(
                id,
                onNeedLogin,
                followBusy,
                followErr,
                following,
                followersCount,
                toastMsg,
            )(this)
        }
    }

    private fun onContactClicked() {
        val id = details.id
        // Chat starts only for a non-empty, all-digit id: "123" passes, while "" or "12a" shows
        // the failure toast.
        if (!(id.isNotEmpty() && id.all { it.isDigit() })) {
            showToast(toastMsg, "تعذر بدء المحادثة")

            return
        }
        // Name falls back in order: displayName, then nameAr, then name, then handle; with
        // displayName "" and nameAr null, name "X" is used.
        val nm = displayName.ifEmpty { enhanced.value?.nameAr ?: enhanced.value?.name ?: handle }
        onContactChat(id, nm)
    }

    @Composable
    fun LazyItemScope.Content() {
        val user = enhanced.value
        HeroSection(
            details,
            user,
            displayName,
            roleLabel ?: "أخصائي",
            verified,
            avg.value,
            ratingCount.value,
            following.value,
            followBusy.value,
            followersCount.value,
            level.value,
            false,
            chips,
            identityCard.value?.exists == true,
            remember(zoomCover) { { zoomCover.value = true } },
            remember(zoomAvatar) { { zoomAvatar.value = true } },
            remember(isGuest, toastMsg, onNeedLogin, details, scope, followErr, following, followersCount) {
                {

                    // Each lambda is keyed on state holders rather than their values, so it keeps
                    // one identity across recompositions and reads the current values when tapped.
                    onFollowClicked()
                }
            },
            remember(details, onContactChat, displayName, enhanced, handle, toastMsg) {
                {

                    onContactClicked()
                }
            },
            remember(identityCard, showIdentity) {
                {

                    // A null card, or one whose exists is false, leaves showIdentity unchanged.
                    identityCard.value?.takeIf { it.exists }?.let { showIdentity.value = true }
                }
            },
            onOpenSettings,
            remember { { showGearMenu.value = true } },
            isOwnProfile,
        )
    }
}

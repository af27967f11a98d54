/*
 * Toggles following a specialist through HomeApi.followToggle and writes the result into shared
 * Compose states. followBusy marks the call, followErr is cleared first, success shows a toast,
 * and an expired session shows a toast and calls onNeedLogin.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SpecialistProfileScreenFollow(
    private val id: String,
    private val onNeedLogin: () -> Unit,
    private val followBusy: MutableState<Boolean>,
    private val followErr: MutableState<String?>,
    private val following: MutableState<Boolean>,
    private val followersCount: MutableState<Int>,
    private val toastMsg: MutableState<String?>
) : suspend (CoroutineScope) -> Unit  {
  override suspend fun invoke(scope: CoroutineScope) {
    followBusy.value = true
        followErr.value = null
        try {
            val r = HomeApi.followToggle(id)
            // Both values come from the response rather than being flipped locally, so the screen
            // shows what the server returned.
            following.value = r.following
            followersCount.value = r.followersCount
            showToast(
                toastMsg,
                if (r.following) "أصبحت تتابع الأخصائي" else "تم إلغاء المتابعة"
            )
        } catch (e: HomeApi.AuthRequired) {
            showToast(toastMsg, "انتهت الجلسة — سجل دخولك مجدداً")
            onNeedLogin()
        } catch (e: Exception) {
            followErr.value = e.message ?: "تعذر تنفيذ المتابعة"
        }
        // Reached after success and after either catch block.
        followBusy.value = false
  }
}

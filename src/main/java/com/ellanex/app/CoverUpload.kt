/*
 * Uploads a chosen image as the cover photo, raising a progress flag during the call, then either
 * stores the result or shows it as an error toast.
 */
package com.ellanex.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun coverUpload(
    context: Context,
    uri: Uri,
    uploadingCover: MutableState<Boolean>,
    profile: MutableState<HomeApi.UserEnhancedProfile>
) {
    uploadingCover.value = true
    // The second value is the new cover on success and the error text otherwise.
    val (ok, res) = HomeApi.uploadProfileImage(context, uri, true)
    uploadingCover.value = false
    if (ok) {
        profile.value = profile.value.copy(coverPhoto = res)
        Toast.makeText(context, "تم تحديث صورة الغلاف بنجاح", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, res, Toast.LENGTH_LONG).show()
    }
}

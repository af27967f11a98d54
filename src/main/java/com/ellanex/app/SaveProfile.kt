/*
 * Gathers the profile form's state values into a string map and sends it with
 * HomeApi.updateProfile. The result is reported through msg and msgOk. busy is true for the whole
 * call and is reset in finally. An AuthRequired failure calls onNeedLogin and leaves msg empty.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun saveProfile(
    onNeedLogin: () -> Unit,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    name: MutableState<String>,
    email: MutableState<String>,
    bio: MutableState<String>,
    whatsapp: MutableState<String>,
    address: MutableState<String>,
    age: MutableState<String>,
    gender: MutableState<String>,
    marketingConsent: MutableState<Boolean>,
    specialization: MutableState<String>,
    msgOk: MutableState<Boolean>,
) {
    busy.value = true
    // Clearing msg first removes any earlier result while the save runs.
    msg.value = null
    try {
        // Every text field except gender is trimmed, and the boolean consent is sent as a string,
        // so true becomes "1".
        val fields = mutableMapOf(
            "username" to name.value.trim(),
            "email" to email.value.trim(),
            "bio" to bio.value.trim(),
            "whatsapp" to whatsapp.value.trim(),
            "address" to address.value.trim(),
            "age" to age.value.trim(),
            "gender" to gender.value,
            "marketing_consent" to if (marketingConsent.value) "1" else "0",
        )
        // Specialization is only sent when the user filled it in
        if (specialization.value.isNotEmpty()) {
            // The emptiness test uses the untrimmed value, so a whitespace-only entry is sent as
            // an empty string.
            fields["specialization"] = specialization.value.trim()
        }
        val (ok, message) = HomeApi.updateProfile(fields)
        msg.value = if (ok) "تم حفظ التعديلات بنجاح" else message
        msgOk.value = ok
    } catch (e: HomeApi.AuthRequired) {
        onNeedLogin()
    } catch (e: Exception) {
        msg.value = e.message ?: "فشل الحفظ"
        msgOk.value = false
    } finally {
        busy.value = false
    }
}

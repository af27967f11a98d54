/*
 * Publishes a post about a specialist. It maps the chosen section label to an API category, with
 * any unlisted label falling to general. It then sends the text and star rating through HomeApi
 * and passes the returned message to onMsg. The dialog is dismissed only on success, and busy
 * stays raised for the duration.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun submitSpecialistPost(
    specialistId: String,
    onMsg: (String) -> Unit,
    onDismiss: () -> Unit, onNeedLogin: () -> Unit,
    busy: MutableState<Boolean>,
    section: MutableState<String>,
    text: MutableState<String>, stars: MutableState<Int>
) {
        busy.value = true
        try {
            // Map the section label to the category the API expects
            val cat = when (section.value) {
                "إنجاز" -> "achievement"
                "تقييم" -> "evaluation"
                "مشكلة" -> "problem"
                else -> "general"
            }
            val (ok, msg) = HomeApi.publishSpecialistPost(
                specialistId, cat, text.value, stars.value
            )
            onMsg(msg)
            // A failed publish still reports its message but leaves the form open for another
            // attempt.
            if (ok) { onDismiss() }
        }catch (e: HomeApi.AuthRequired) {
            onNeedLogin()
        }catch (e: Exception) {
            onMsg(e.message ?: "تعذر إرسال المنشور")
        }
        busy.value = false
}

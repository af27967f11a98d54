/*
 * Submits a star rating and comment for a booking through HomeApi, keeping busy true around the
 * call and publishing the returned message and success flag.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

suspend fun submitReviewAction(bookingId: Int, busy: MutableState<Boolean>, msg: MutableState<String?>, stars: MutableState<Int>, comment: MutableState<String>, msgOk: MutableState<Boolean>, done: MutableState<Boolean>) {
    busy.value = true; msg.value = null
    try {
        val (ok, m) = HomeApi.submitReview(bookingId, stars.value, comment.value)
        msg.value = m; msgOk.value = ok
        // done only ever becomes true here, and only when the server reports success.
        if (ok) done.value = true
    } catch (e: Exception) { msg.value = e.message ?: "فشل الإرسال"; msgOk.value = false }
    finally { busy.value = false }
}

/*
 * Cancels a booking through HomeApi, keeping busy true during the call and publishing the returned
 * message and success flag.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

suspend fun cancelBookingAction(b: HomeApi.Booking, busy: MutableState<Boolean>, msg: MutableState<String?>, msgOk: MutableState<Boolean>, done: MutableState<Boolean>) {
    // Clearing msg hides any earlier outcome while the request runs.
    busy.value = true; msg.value = null
    try {
        val (ok, m) = HomeApi.cancelBooking(b.date, b.hour, b.specId)
        msg.value = m; msgOk.value = ok
        if (ok) done.value = true
    } catch (e: Exception) { msg.value = e.message ?: "فشل الإلغاء"; msgOk.value = false }
    finally { busy.value = false }
}

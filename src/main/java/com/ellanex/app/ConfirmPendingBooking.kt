/*
 * Confirms one specialist slot through HomeApi and reports the outcome through Compose state owned
 * by the caller. It raises the busy flag and creates the pending bookings. A free session then
 * gets a toast, while a paid one gets a payment checkout URL built from the response. The busy
 * flag is lowered at the end.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun confirmPendingBooking(
    specId: String, date: String, hour: Int, onNeedLogin: () -> Unit,
    bookingBusy: MutableState<Boolean>,
    bookingMsg: MutableState<String?>,
    pendingSlotToConfirm: MutableState<Pair<String, Int>?>,
    reloadBookings: MutableState<Int>,
    toastMsg: MutableState<String?>, checkoutUrl: MutableState<String?>
) {
    bookingBusy.value = true; bookingMsg.value = null
    try {
        val res = HomeApi.createPendingBookingsBatch(specId, date, hour)
        if (res.ok) {
            // On success, the pending slot is cleared and the reload counter is incremented so
            // anything keyed on it can refetch bookings.
            pendingSlotToConfirm.value = null; reloadBookings.value++
            if (res.isFree) {
                toastMsg.value = "تم تأكيد جلستك المجانية بنجاح!"
            } else {
                // Paid session: hand over to the payment page
                checkoutUrl.value = "${HomeApi.BASE}/app/Payment/payment.php?order_id=${res.orderId}&amount=${res.finalAmount}&specialist_id=${specId}&session_ids=${res.bookingIdsStr}&gateway=paysky&return_url=/profile?id=$specId"
            }
        } else {
            bookingMsg.value = res.msg; toastMsg.value = res.msg
        }
    } catch (e: HomeApi.AuthRequired) {
        pendingSlotToConfirm.value = null
        onNeedLogin()
    } catch (e: Exception) { bookingMsg.value = e.message ?: "تعذر إتمام الحجز"; toastMsg.value = bookingMsg.value }
    bookingBusy.value = false
}

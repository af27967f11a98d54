/*
 * Suspending action that replaces the shared bookings state with whatever HomeApi.myBookings
 * returns.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal class LoadBookingsAction(
    private val bookings: MutableState<List<HomeApi.Booking>?>,
) {
    suspend operator fun invoke() {
        bookings.value = HomeApi.myBookings()
    }
}

/*
 * Binds one booking to its callback as a no-argument function.
 */
package com.ellanex.app

internal class BookingClickAction(private val onBooking: (HomeApi.Booking) -> Unit, private val booking: HomeApi.Booking) : () -> Unit {
    override fun invoke() {
        onBooking(booking)
    }
}

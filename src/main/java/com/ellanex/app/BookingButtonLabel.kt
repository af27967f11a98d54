/*
 * Renders the content of a booking button row: a small black spinner and gap appear only while a
 * booking is in progress, followed by a fixed bold black label.
 */
package com.ellanex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.BookingButtonLabel(bookingBusy: Boolean) {
    // When busy, the 16dp indicator plus the 8dp spacer push the label 24dp to the right; when
    // idle, the label sits alone.
    if (bookingBusy) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(
        "تأكيد والانتقال للدفع",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
    )
}

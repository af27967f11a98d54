/*
 * Draws a text button that, unless bookingBusy is true, clears the shared pendingSlotToConfirm and
 * bookingMsg states.
 */
package com.ellanex.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SlotConfirmCancelButton(
    private val pendingSlotToConfirm: MutableState<Pair<String, Int>?>,
    private val bookingMsg: MutableState<String?>,
    private val bookingBusy: MutableState<Boolean>
)  {
  @Composable
  operator fun invoke() {
    // Both states are nulled together, so no message lingers for a slot that is no longer pending.
    TextButton(onClick = {
            pendingSlotToConfirm.value = null
            bookingMsg.value = null
        }, enabled = !bookingBusy.value) {
        androidx.compose.material3.Text("إلغاء")
    }
  }
}

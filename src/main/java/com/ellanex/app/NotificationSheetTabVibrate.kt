/*
 * Vibrates briefly where it can, then writes the captured tab into the shared tab state.
 */
package com.ellanex.app

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.MutableState

/**
 * Gives a short haptic tick, then switches the notification sheet to [tab].
 */
internal class NotificationSheetTabVibrate(
    private val tab: HomeApi.NotifTab,
    private val tabState: MutableState<HomeApi.NotifTab>
) : () -> Unit {
    override fun invoke() {
        // If the context lookup throws or no vibrator is found, vibration is skipped but the tab
        // still switches.
        val ctx = runCatching { AppContextHolder.get() }.getOrNull()
        val vib = ctx?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // Below Android 10 (API 29), no vibration happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null) {
            vib.vibrate(
                VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE)
            )
        }
        tabState.value = tab
    }
}

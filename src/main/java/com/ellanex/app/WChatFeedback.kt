/*
 * Plays a short tone on the notification stream plus a brief vibration for sending and receiving
 * in chat. Each call creates its own ToneGenerator, starts a tone and schedules its release on the
 * main looper. Send uses a quieter, shorter beep than receive. Audio and vibration are each
 * wrapped in runCatching, so a failure in one is swallowed without stopping the other.
 */
package com.ellanex.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object WChatFeedback {
    fun send(context: Context) {
        runCatching {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
                .apply { startTone(ToneGenerator.TONE_PROP_BEEP, 80) }.releaseLater()
        }
        haptic(context)
    }

    fun receive(context: Context) {
        runCatching {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70)
                .apply { startTone(ToneGenerator.TONE_PROP_ACK, 100) }.releaseLater()
        }
        haptic(context)
    }

    // Each generator holds native audio resources; it is freed once its tone has played.
    private fun ToneGenerator.releaseLater() {
        // The 300 ms delay outlasts the longest tone played here, which is 100 ms.
        Handler(Looper.getMainLooper()).postDelayed({ release() }, 300)
    }

    private fun haptic(context: Context) {
        runCatching {
            // VibratorManager exists from API 31 (S); older versions use the deprecated vibrator
            // service.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            vibrator.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}

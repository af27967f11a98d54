/*
 * On dispose, passes the ringer to stopRing, then restores normal audio mode with the speakerphone
 * off, ignoring exceptions.
 */
package com.ellanex.app

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class RingerDisposer(private val context: Context, private val ringer: MediaPlayer?) : DisposableEffectResult {
    override fun dispose() {
        stopRing(ringer)
        try {
            // If the service is not an AudioManager, am is null and both settings are skipped.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            am?.mode = AudioManager.MODE_NORMAL
            am?.isSpeakerphoneOn = false  // نُعيد السماعة الافتراضية
        } catch (_: Exception) {}
    }
}

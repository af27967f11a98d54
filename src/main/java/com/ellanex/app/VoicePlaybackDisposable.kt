package com.ellanex.app

import androidx.compose.runtime.DisposableEffectResult

/** يطلق مشغّل الصوتيات عند مغادرة شاشة الدردشة. */
internal class VoicePlaybackDisposable(
    private val voicePlayback: ChatVoicePlayback,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs once the effect leaves composition or its keys change.
        voicePlayback.release()
    }
}

/*
 * Releases the EGL instance when a Compose disposable effect ends, ignoring any exception.
 */
package com.ellanex.app

import androidx.compose.runtime.DisposableEffectResult
import livekit.org.webrtc.EglBase

internal class EglReleaser(private val egl: EglBase?) : DisposableEffectResult {
    override fun dispose() { try { egl?.release() } catch (_: Exception) {} }
}

/*
 * Runs when its Compose disposable effect leaves composition and tidies up the shared
 * voice-recording state, whether or not a recording is active.
 */
package com.ellanex.app

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

internal class VoiceRecordingDisposer(
    private val recording: MutableState<Boolean>,
    private val onSendVoice: (File, HomeApi.ChatMessage?) -> Unit,
    private val replyingTo: HomeApi.ChatMessage?,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordLocked: MutableState<Boolean>,
    private val recordDragOffsetX: MutableState<Float>,
    private val recordDragOffsetY: MutableState<Float>,
    private val voiceFile: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // An active recording is handed to stopRecording with every shared recording state and a
        // final false flag.
        if (recording.value) {
            stopRecording(
                onSendVoice, replyingTo, recorder, recording, recordLocked,
                recordDragOffsetX, recordDragOffsetY, voiceFile, false,
            )
        } else {
            // With no active recording, any leftover recorder is released and any kept voice file
            // deleted. Both states are set to null so a later dispose finds nothing stale.
            recorder.value?.release()
            recorder.value = null
            voiceFile.value?.delete()
            voiceFile.value = null
        }
    }
}

/*
 * Creates a timestamped .m4a file in the cache directory and starts recording microphone audio
 * into it. It returns the file with the running recorder, which the caller then owns.
 */
package com.ellanex.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

internal object VoiceRecorderStarter {
    fun start(context: Context): Pair<File, MediaRecorder> {
        val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // API 31 and later use the Context constructor; older versions use the deprecated
        // no-argument one.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        return try {
            // Setters follow MediaRecorder's required order: source, format, encoder settings,
            // output, then prepare and start. The encoder is AAC at 48 kbps and 24 kHz.
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(48_000)
                setAudioSamplingRate(24_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            Pair(file, mediaRecorder)
        } catch (error: Exception) {
            mediaRecorder.release()
            file.delete()
            throw error
        }
    }
}

package com.ellanex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ConcurrentHashMap

// The player the voice notes share: one ExoPlayer plays one note at a time.
internal class ChatVoicePlayback(context: Context) : Player.Listener {
    val player: ExoPlayer = ExoPlayer.Builder(context).build().apply {
        addListener(this@ChatVoicePlayback)
    }

    var currentUrl by mutableStateOf("")
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var progress by mutableStateOf(0f)
        private set
    var speed by mutableStateOf(1.0f)
        private set

    // Each note's current position, saved and restored by toggle(). When the note is tapped
    // again later, it resumes from here.
    private val savedPositions = mutableMapOf<String, Long>()

    // Each note's real length: once a note has loaded, the duration (ms) ExoPlayer found is kept.
    val cachedDurations = java.util.concurrent.ConcurrentHashMap<String, Long>()

    var durationMs by mutableStateOf(0L)
        private set
    var positionMs by mutableStateOf(0L)
        private set
    val positionFormatted: String
        get() {
            // For example, 125000 ms gives 125 s and shows "2:05".
            val s = (positionMs / 1000).toInt()
            val m = s / 60
            return "%d:%02d".format(m, s % 60)
        }
    val durationFormatted: String
        get() {
            val s = if (durationMs > 0) (durationMs / 1000).toInt() else 0
            val m = s / 60
            return "%d:%02d".format(m, s % 60)
        }

    // Seeks to a position given as a ratio (0 to 1). Does nothing while the length is unknown.
    fun seekToRatio(ratio: Float) {
        // ExoPlayer reports a non-positive duration until it is known, so the seek is skipped
        // then.
        val total = player.duration
        if (total > 0L) {
            // For example, 90000 ms at ratio 0.5 seeks to 45000 ms.
            val target = (total * ratio.coerceIn(0f, 1f)).toLong()
            player.seekTo(target)
            progress = ratio.coerceIn(0f, 1f)
            positionMs = target
            savedPositions[currentUrl] = target
        }
    }

    fun updateProgress() {
        val dur = player.duration
        if (dur > 0) {
            durationMs = dur
            // Keeps the real length (ms) found for this note.
            if (currentUrl.isNotEmpty()) {
                cachedDurations[currentUrl] = dur
            }
            val pos = player.currentPosition
            positionMs = pos
            savedPositions[currentUrl] = pos
            progress = (pos.toFloat() / dur).coerceIn(0f, 1f)
        }
    }

    fun toggle(url: String) {
        // Uses playWhenReady, not isPlaying, so a tap during buffering also pauses. playWhenReady
        // stays set after an error and at the end, so those taps fall through to the rebuild.
        if (url == currentUrl && player.playWhenReady && !failed && player.playbackState != Player.STATE_ENDED) {
            savedPositions[url] = player.currentPosition
            player.pause()
            return
        }
        // Rebuilds the media item for a new url, after an error, or after the end; otherwise
        // play() just resumes the prepared item.
        if (url != currentUrl || failed || player.playbackState == Player.STATE_ENDED) {
            // Skipped when ended, because onPlaybackStateChanged already stored 0 and saving the
            // end position would make the next play resume at the end.
            if (currentUrl.isNotEmpty() && player.playbackState != Player.STATE_ENDED) {
                savedPositions[currentUrl] = player.currentPosition
            }
            currentUrl = url
            failed = false
            progress = 0f
            player.setMediaItem(MediaItem.fromUri(url))
            player.setPlaybackSpeed(speed)
            // A note stopped partway resumes from where it stopped. A note played for the first
            // time, or played to its end and reset to 0, starts from 0.
            val resumePos = savedPositions[url] ?: 0L
            if (resumePos > 0L) {
                // Seeking before prepare() makes playback start at the saved spot instead of 0.
                player.seekTo(resumePos)
            }
            player.prepare()
        }
        player.setPlaybackSpeed(speed)
        player.play()
    }

    // ExoPlayer.setPlaybackSpeed cycles 1x -> 1.5x -> 2x -> 1x.
    fun cycleSpeed() {
        // Exact float matches; any other speed returns to 1.0.
        speed = when (speed) {
            1.0f -> 1.5f
            1.5f -> 2.0f
            else -> 1.0f
        }
        player.setPlaybackSpeed(speed)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
        // Saves the current position whenever playback stops.
        // Not at the end, where onPlaybackStateChanged has already stored 0 for the next play.
        if (!isPlaying && currentUrl.isNotEmpty() && player.playbackState != Player.STATE_ENDED) {
            savedPositions[currentUrl] = player.currentPosition
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        buffering = state == Player.STATE_BUFFERING
        if (state == Player.STATE_ENDED) {
            progress = 1f
            // Resetting to 0 makes the next toggle start this url from the beginning.
            savedPositions[currentUrl] = 0L
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        failed = true
        buffering = false
        playing = false
    }

    fun release() {
        if (currentUrl.isNotEmpty()) {
            savedPositions[currentUrl] = player.currentPosition
        }
        // Removing the listener first stops callbacks during release.
        player.removeListener(this)
        player.release()
    }
}

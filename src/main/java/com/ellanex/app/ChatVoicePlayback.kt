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

// 음성 메시지들이 공유하는 재생기. ExoPlayer 1개로 한 번에 한 곡만 재생한다.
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

    // 곡별 현재 재생 위치 — toggle()에서 저장/복원에 사용한다. 나중에 이 곡을 다시
    // 누르면 이 자리부터 이어서 재생한다.
    private val savedPositions = mutableMapOf<String, Long>()

    // 곡별 실제 재생 길이 — 한번 로드된 곡은 ExoPlayer가 알아낸 duration(ms)을 저장해둔다.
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

    // 비율(0~1)로 지정한 위치로 이동한다. 길이를 아직 모르면 아무것도 하지 않는다.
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
            // 알아낸 실제 재생 길이(ms)를 곡별로 저장해둔다.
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
            // 이전에 재생하다가 중간쯤에서 끊었던 곡이면, 그 자리부터 이어서 재생한다.
            // 처음 재생하는 곡이나 끝까지 들어서 0으로 초기화된 곡은 0부터 시작한다.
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

    // ExoPlayer.setPlaybackSpeed: 1x -> 1.5x -> 2x -> 1x 로 순환한다.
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
        // 재생이 멈출 때마다 현재 위치를 저장한다.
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

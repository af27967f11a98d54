package com.ellanex.app

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Holds a voice message's playback state and controls, so the row can run as a composable
 * lambda; invoke forwards every field.
 */
internal class ChatVoiceNote(
    val message: HomeApi.ChatMessage,
    val isMine: Boolean,
    val isPlaying: Boolean,
    val playback: ChatVoicePlayback,
    val onPlay: (Context) -> Unit,
    val onSeek: (Long) -> Unit,
    val onSpeed: (Float) -> Unit,
    val showAvatar: Boolean,
    val showTime: Boolean,
    val onLongPress: () -> Unit,
    val onStop: (Context) -> Unit,
    val index: Int,
    val groupSize: Int,
    val position: Int
) : @Composable () -> Unit {
    @Composable override fun invoke() = chatVoiceNote(message, isMine, isPlaying, playback, onPlay, onSeek, onSpeed, showAvatar, showTime, onLongPress, onStop, index, groupSize, position)
}

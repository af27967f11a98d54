package com.ellanex.app

import android.content.Context
import androidx.compose.runtime.Composer

/**
 * Holds a voice message's playback state and controls, so the row can run as a (Composer, Int)
 * function; invoke forwards every field.
 */
class ChatScreensLambda99(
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = chatScreensLambda99(message, isMine, isPlaying, playback, onPlay, onSeek, onSpeed, showAvatar, showTime, onLongPress, onStop, index, groupSize, position, p1, p2)
}

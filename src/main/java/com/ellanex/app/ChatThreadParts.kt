package com.ellanex.app

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File

// Parts that only the chat thread and call screens' pieces call. Until those screens' issues the
// composables show their names, as the screens themselves do.

@Composable
internal fun BubbleContent(
    m: HomeApi.ChatMessage,
    mine: Boolean,
    voicePlayback: ChatVoicePlayback,
    onReact: (String) -> Unit,
    onOpenLightbox: (String) -> Unit,
    onJumpTo: (Int) -> Unit,
    selecting: Boolean,
    selected: Boolean,
    onTool: (String) -> Unit,
    showSenderName: Boolean = false,
) {
    Text("BubbleContent")
}

@Composable
fun chatScreensLambda53(
    text: String, subtitle: String, isMine: Boolean, isRead: Boolean, isEdited: Boolean, index: Int,
    onCopy: () -> Unit, onReply: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, groupSize: Int, position: Int,
) {
    Text("chatScreensLambda53")
}

@Composable
fun chatScreensLambda81(
    isMine: Boolean, isSelected: Boolean, index: Int, text: String, onTap: () -> Unit, onLongPress: () -> Unit,
    message: HomeApi.ChatMessage, previous: HomeApi.ChatMessage?, onRetry: () -> Unit, avatar: @Composable (() -> Unit)?,
    time: String, onCopy: () -> Unit, onReply: () -> Unit, onDelete: () -> Unit,
    bubble: (@Composable (Modifier) -> Unit)?, footer: (@Composable () -> Unit)?, onReact: (String) -> Unit,
    extra: (@Composable () -> Unit)?, onOpen: (String) -> Unit, columns: Int, padding: Int, spacing: Int,
) {
    Text("chatScreensLambda81")
}

@Composable
internal fun chatScreensLambda99(
    message: HomeApi.ChatMessage, isMine: Boolean, isPlaying: Boolean, playback: ChatVoicePlayback,
    onPlay: (Context) -> Unit, onSeek: (Long) -> Unit, onSpeed: (Float) -> Unit, showAvatar: Boolean, showTime: Boolean,
    onLongPress: () -> Unit, onStop: (Context) -> Unit, index: Int, groupSize: Int, position: Int,
) {
    Text("chatScreensLambda99")
}

// A row of the chat thread's list.
sealed interface ChatListItem

fun stopRecording(
    onSendVoice: (File, HomeApi.ChatMessage?) -> Unit, replyingTo: HomeApi.ChatMessage?,
    recorder: MutableState<MediaRecorder?>, recording: MutableState<Boolean>, recordLocked: MutableState<Boolean>,
    dragX: MutableState<Float>, dragY: MutableState<Float>, voiceFile: MutableState<File?>, send: Boolean,
): Unit = TODO("stopRecording")

fun copyUriToCache(context: Context, uri: Uri, ext: String): File? = TODO("copyUriToCache")

fun createAttachmentFile(context: Context, uri: Uri): File? = TODO("createAttachmentFile")

package com.ellanex.app

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Parts that only the chat thread and its helpers call.

private val imageExts = listOf(".jpg", ".jpeg", ".png", ".webp", ".gif")
private val linkPattern = Regex("""https?://|www\.""")

// A message's time as "yyyy-MM-dd HH:mm:ss": live and just-sent messages carry only a timestamp.
fun chatMsgAt(m: HomeApi.ChatMessage): String = m.createdAt.ifEmpty {
    if (m.createdAtTs <= 0L) "" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .format(java.util.Date(if (m.createdAtTs > 30_000_000_000L) m.createdAtTs else m.createdAtTs * 1000))
}

// A picture from the network (absolute url, or a path on the API's host), loaded off the main thread.
@Composable
fun ChatImage(url: String, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                URL(if (url.startsWith("http")) url else HomeApi.BASE + "/" + url.trimStart('/')).openStream()
                    .use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
    }
    Box(modifier.background(Color.Black.copy(alpha = 0.25f)), contentAlignment = Alignment.Center) {
        image?.let { Image(it, "صورة", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) }
            ?: Text("صورة", color = ellanexTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(24.dp))
    }
}

// The inside of a bubble: sender (groups), the quoted reply, voice, image or file, tool card, text,
// time with ticks, and the reactions (a tap on one removes it).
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
    val uriHandler = LocalUriHandler.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The tail points to the sender's side: mine sit at the end of the row.
    val tail = if (mine != rtl) ChatTail.RIGHT else ChatTail.LEFT
    Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        ChatBubbleBox(tail, mine, Modifier.then(if (selected) Modifier.background(ellanexAccent.copy(alpha = 0.35f)) else Modifier)) {
            Column {
                if (showSenderName) Text(m.fromName, color = ellanexAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                if (m.replyToId > 0 || m.replyToText.isNotEmpty()) {
                    Column(Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.2f))
                        .clickable(enabled = !selecting) { onJumpTo(m.replyToId) }.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Text(m.replyToSender, color = WaColors.green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(m.replyToText.ifEmpty { "رسالة" }, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (m.voiceUrl.isNotEmpty()) {
                    val url = m.voiceUrl
                    val playing = voicePlayback.currentUrl == url && voicePlayback.playing
                    ChatVoiceNote(m, mine, playing, voicePlayback, { voicePlayback.toggle(url) },
                        { ms -> voicePlayback.seekToRatio(ms.toFloat() / voicePlayback.durationMs.coerceAtLeast(1L)) },
                        { voicePlayback.cycleSpeed() }, false, true, {}, { voicePlayback.toggle(url) }, 0, 1, 0)()
                }
                val att = m.attachmentUrl
                if (att.isNotEmpty() && imageExts.any { att.lowercase().endsWith(it) }) {
                    ChatImage(att, Modifier.width(220.dp).clip(RoundedCornerShape(8.dp)).clickable(enabled = !selecting) { onOpenLightbox(att) })
                } else if (att.isNotEmpty()) {
                    Row(Modifier.clickable(enabled = !selecting) { runCatching { uriHandler.openUri(att) } }.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Description, null, Modifier.size(22.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text(att.substringAfterLast('/').substringAfterLast('=').substringAfter('-'), color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (m.toolUrl.isNotEmpty()) {
                    Row(Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.2f))
                        .clickable(enabled = !selecting) { onTool(if (m.toolUrl.startsWith("http")) m.toolUrl else HomeApi.BASE + m.toolUrl) }
                        .padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Build, null, Modifier.size(18.dp), tint = WaColors.green)
                        Spacer(Modifier.width(6.dp))
                        Text(m.toolTitle.ifEmpty { "أداة" }, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                } else if (linkPattern.containsMatchIn(m.text)) {
                    // Only text with a link takes taps itself; a tap elsewhere belongs to the row.
                    LinkifiedText(m.text, Color.White, 14.sp, TextAlign.Start, 20.sp)
                } else if (m.text.isNotEmpty()) {
                    Text(m.text, color = Color.White, fontSize = 14.sp, lineHeight = 20.sp)
                }
                ChatTimeStatus(chatMsgAt(m), mine, m.status, isEdited = m.isEdited)
            }
        }
        if (m.reactions.isNotEmpty()) {
            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                m.reactions.groupingBy { it }.eachCount().forEach { (emoji, n) ->
                    Text(if (n > 1) "$emoji $n" else emoji, fontSize = 12.sp, color = Color.White,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(WaColors.other)
                            .clickable(enabled = !selecting) { onReact(emoji) }.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

// A message's action sheet head: the text and its time, then copy, reply, edit (mine only) and
// delete (for everyone when mine, otherwise only here).
@Composable
fun chatMessageActions(
    text: String, subtitle: String, isMine: Boolean, isRead: Boolean, isEdited: Boolean, index: Int,
    onCopy: () -> Unit, onReply: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, groupSize: Int, position: Int,
) {
    Column(Modifier.fillMaxWidth()) {
        val state = listOfNotNull(subtitle, if (isEdited) "معدلة" else null, if (isMine && isRead) "مقروءة" else null)
        Text(state.joinToString(" · "), color = ellanexTextSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ChatSheetAction("نسخ", onCopy)
            ChatSheetAction("رد", onReply)
            if (isMine) ChatSheetAction("تعديل", onEdit)
            ChatSheetAction(if (isMine) "حذف" else "حذف لدي", onDelete)
        }
    }
}

@Composable
fun ChatSheetAction(label: String, onClick: () -> Unit) {
    Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.08f)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp))
}

// One row of the thread: the day separator when the day changes, then the bubble on the sender's
// side (the avatar beside others' bubbles), tapped and long-pressed as a whole.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun chatThreadRow(
    isMine: Boolean, isSelected: Boolean, index: Int, text: String, onTap: () -> Unit, onLongPress: () -> Unit,
    message: HomeApi.ChatMessage, previous: HomeApi.ChatMessage?, onRetry: () -> Unit, avatar: @Composable (() -> Unit)?,
    time: String, onCopy: () -> Unit, onReply: () -> Unit, onDelete: () -> Unit,
    bubble: (@Composable (Modifier) -> Unit)?, footer: (@Composable () -> Unit)?, onReact: (String) -> Unit,
    extra: (@Composable () -> Unit)?, onOpen: (String) -> Unit, columns: Int, padding: Int, spacing: Int,
) {
    val day = msgDayKey(time)
    Column(Modifier.fillMaxWidth()) {
        if (previous == null || msgDayKey(chatMsgAt(previous)) != day) ChatDaySeparator(day)
        Row(
            Modifier.fillMaxWidth().background(if (isSelected) ellanexAccent.copy(alpha = 0.15f) else Color.Transparent)
                .combinedClickable(onClick = onTap, onLongClick = onLongPress, onDoubleClick = { onReact("❤") })
                .padding(horizontal = padding.dp, vertical = spacing.dp),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Bottom,
        ) {
            if (!isMine) avatar?.let { it(); Spacer(Modifier.width(6.dp)) }
            bubble?.invoke(Modifier.widthIn(max = 290.dp))
        }
        footer?.invoke()
        extra?.invoke()
    }
}

// A voice note: play or pause, a seek bar, the position or length, and the speed (1x, 1.5x, 2x).
@Composable
internal fun chatVoiceNote(
    message: HomeApi.ChatMessage, isMine: Boolean, isPlaying: Boolean, playback: ChatVoicePlayback,
    onPlay: (Context) -> Unit, onSeek: (Long) -> Unit, onSpeed: (Float) -> Unit, showAvatar: Boolean, showTime: Boolean,
    onLongPress: () -> Unit, onStop: (Context) -> Unit, index: Int, groupSize: Int, position: Int,
) {
    val ctx = LocalContext.current
    val current = playback.currentUrl == message.voiceUrl
    // The player reports no progress by itself; it is read while this note plays.
    LaunchedEffect(current, isPlaying) { while (current && isPlaying) { playback.updateProgress(); delay(200) } }
    Row(Modifier.width(230.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { if (isPlaying) onStop(ctx) else onPlay(ctx) }, modifier = Modifier.size(36.dp)) {
            Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "إيقاف مؤقت" else "تشغيل", tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            Slider(value = if (current) playback.progress else 0f, onValueChange = { onSeek((it * playback.durationMs).toLong()) },
                enabled = current, colors = SliderDefaults.colors(thumbColor = WaColors.green, activeTrackColor = WaColors.green),
                modifier = Modifier.height(24.dp))
            val length = playback.cachedDurations[message.voiceUrl]?.let { "%d:%02d".format(it / 60000, it / 1000 % 60) } ?: ""
            if (showTime) Text(if (current) playback.positionFormatted + " / " + playback.durationFormatted else length,
                color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
        }
        Text("${playback.speed}x".replace(".0x", "x"), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.15f))
                .clickable { onSpeed(playback.speed) }.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

// The emoji picker's categories; the recently used ones come before them.
val chatEmojiCategories = listOf(
    EmojiCategory("faces", "😀", "الوجوه", listOf("😀", "😂", "😊", "😍", "🤔", "😮", "😢", "😡")),
    EmojiCategory("hands", "👍", "الأيدي", listOf("👍", "👏", "🙏", "👋", "💪", "🤝")),
    EmojiCategory("hearts", "❤", "القلوب", listOf("❤", "💙", "💚", "💛", "💔")),
)

// A row of the chat thread's list: one message, with the day it falls on.
sealed interface ChatThreadListItem
data class ChatMessageRow(val message: HomeApi.ChatMessage, val previous: HomeApi.ChatMessage?) : ChatThreadListItem

// Ends a recording: the recorder is stopped and freed and the gesture state reset; the file goes
// to onSendVoice when [send], otherwise it is deleted.
fun stopRecording(
    onSendVoice: (File, HomeApi.ChatMessage?) -> Unit, replyingTo: HomeApi.ChatMessage?,
    recorder: MutableState<MediaRecorder?>, recording: MutableState<Boolean>, recordLocked: MutableState<Boolean>,
    dragX: MutableState<Float>, dragY: MutableState<Float>, voiceFile: MutableState<File?>, send: Boolean,
) {
    recorder.value?.let { r -> runCatching { r.stop() }; r.release() }
    recorder.value = null
    recording.value = false
    recordLocked.value = false
    dragX.value = 0f
    dragY.value = 0f
    val file = voiceFile.value
    voiceFile.value = null
    if (send && file != null && file.length() > 0) onSendVoice(file, replyingTo) else file?.delete()
}

// Copies a picked item into the app's cache; null when it can't be read.
fun copyUriToCache(context: Context, uri: Uri, ext: String): File? = runCatching {
    val file = File(context.cacheDir, "att-${System.nanoTime()}.$ext")
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    file
}.getOrNull()

// A picked file keeps its own extension (from its name, else its type).
fun createAttachmentFile(context: Context, uri: Uri): File? {
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    val ext = name.substringAfterLast('.', "").ifEmpty {
        MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "bin"
    }
    return copyUriToCache(context, uri, ext.lowercase())
}

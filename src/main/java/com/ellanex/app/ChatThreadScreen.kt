/*
 * Renders one conversation and drives all of its traffic. A reload effect, keyed on convId and a
 * tick counter, fetches the latest page and merges it with older pages and with live messages. It
 * scrolls to the end on the first load, or when the user was already at the end. A web-socket
 * listener, registered per convId, does four things: it appends incoming messages, shows typing
 * until a timeout, raises a banner for other conversations, and bumps tick on updates. When the
 * connection returns, the offline queue is flushed. Most actions run in one remembered coroutine
 * scope and receive tick, so incrementing it is the common way to refresh the list. The action
 * sheet, lightbox, tool page and forward picker are drawn after the main column in that order, so
 * each later one covers the earlier ones.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// One conversation: its messages (older ones page in at the top), live messages and typing,
// sending, replying, the message actions and selection.
@Composable
fun ChatThreadScreen(
    convId: Int,
    title: String,
    pic: String,
    sessionId: Int,
    handle: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onStartCall: (Int, String) -> Unit,
    onOpenSpecialist: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Read once per convId. When nothing is cached this is null, and the list starts empty until
    // the first fetch.
    val cached = remember(convId) { HomeApi.cachedConversationMessages(convId) }
    val messages = remember { mutableStateOf(cached ?: emptyList()) }
    // Until the first load the list neither pages back nor follows; a cached thread shows meanwhile.
    val loading = remember { mutableStateOf(true) }
    // These start at their initial values and are otherwise used only by ChatThreadOlderLoader,
    // which also receives loading and messages.
    val canLoadOlder = remember { mutableStateOf(true) }
    val isLoadingOlder = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Starts from the cached user id and is replaced through updateMyId when the socket reports
    // the user. It decides which bubbles are mine and which typing frames to ignore.
    val myId = remember { mutableStateOf(HomeApi.cachedUserId) }
    // Set when a message arrives while the user is scrolled up, and by ShowLatestCollector. The
    // "new messages" button clears it.
    val showLatest = remember { mutableStateOf(false) }
    // A pure counter: it is a key of the reload effect, so every increment refetches the latest
    // page and recomposes the list.
    val tick = remember { mutableStateOf(0) }
    // The message actions report errors in two shapes: null or "" for none. Both show in one bar.
    val sendErr = remember { mutableStateOf<String?>(null) }
    val actionErr = remember { mutableStateOf("") }
    // While true, send() returns before the text path and the send button is disabled.
    val sending = remember { mutableStateOf(false) }
    // Read only in the failure callback of send(), where the composer gets this value if set,
    // otherwise the body just sent.
    val failedDraft = remember { mutableStateOf<String?>(null) }
    // The message quoted by the next text send, file upload or voice note. A null value sends
    // reply id 0.
    val replyingTo = remember { mutableStateOf<HomeApi.ChatMessage?>(null) }
    // When set, send() turns the body into an edit of this message instead of a new message.
    val editingMessage = remember { mutableStateOf<HomeApi.ChatMessage?>(null) }
    // Setting this opens the forward sheet and triggers the effect that loads the target
    // conversations.
    val forwardingMessage = remember { mutableStateOf<HomeApi.ChatMessage?>(null) }
    // Filled only when forwarding starts. The current conversation is excluded.
    val convs = remember { mutableStateOf<List<HomeApi.Conversation>>(emptyList()) }
    val selectionMode = remember { mutableStateOf(false) }
    // Ids of checked messages. Bulk actions resolve them against shownMessages, so a hidden id is
    // never acted on.
    val selectedIds = remember { mutableStateListOf<Int>() }
    // A non-null value opens the action sheet for that message.
    val selectedMessage = remember { mutableStateOf<HomeApi.ChatMessage?>(null) }
    // The row whose id equals this value gets a tinted background. The bubble and the sheet
    // content receive it to change it.
    val highlightId = remember { mutableStateOf(0) }
    val isGroup = remember { mutableStateOf(false) }
    // A non-null value opens the full-screen image viewer for that URL.
    val lightboxUrl = remember { mutableStateOf<String?>(null) }
    // A URL and label pair. A non-null value opens the tool page over the screen.
    val toolViewer = remember { mutableStateOf<Pair<String, String>?>(null) }
    val peerTyping = remember { mutableStateOf(false) }
    val otherConvBanner = remember { mutableStateOf<String?>(null) }
    // Starts from the socket's current state and is updated by the state listener. When false,
    // send() queues text instead of sending it.
    val online = remember { mutableStateOf(ChatWs.connected) }
    // This conversation's entries in the offline queue, shown as pending lines under the list. It
    // is re-read after every enqueue and flush.
    val queued = remember { mutableStateOf(ChatOfflineQueue.peekAll().filter { it.convId == convId }) }
    // Starts from the saved draft for this conversation and is saved back when the screen leaves.
    val text = remember { mutableStateOf(HomeApi.chatDraft(convId)) }
    // Released by VoicePlaybackDisposable when the screen leaves composition.
    val voicePlayback = remember { ChatVoicePlayback(context) }
    // The single scope for sends, uploads, listeners' work and actions. Compose cancels its jobs
    // when the screen leaves composition.
    val scopeSend = rememberCoroutineScope()
    val typingJob = remember { mutableStateOf<Job?>(null) }
    val lastTypingSent = remember { mutableStateOf(0L) }
    // Null hides the upload bar. Otherwise the value is shown as a percentage beside a cancel
    // button.
    val uploadProgress = remember { mutableStateOf<Int?>(null) }
    // Holds the latest upload job so the cancel button can stop it. With several files, the whole
    // loop is one job.
    val activeUploadJob = remember { mutableStateOf<Job?>(null) }
    // Filled by the gallery and file loaders and sent on the next press of send. The remove button
    // also deletes the files from disk.
    val pendingAttachments = remember { mutableStateOf<List<File>>(emptyList()) }
    val pendingAttachmentIsVoice = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val recordLocked = remember { mutableStateOf(false) }
    // The live recorder, read by the level loop and handed to stopRecording, which receives all
    // the recording state.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordDragOffsetX = remember { mutableStateOf(0f) }
    val recordDragOffsetY = remember { mutableStateOf(0f) }
    val voiceFile = remember { mutableStateOf<File?>(null) }
    // Microphone level scaled to 0..1 for the waveform.
    val recordLevel = remember { mutableStateOf(0f) }
    // Zoom factor of the lightbox image, reset to 1 when the lightbox closes.
    val imageScale = remember { mutableStateOf(1f) }
    val showEmoji = remember { mutableStateOf(false) }
    val showAttach = remember { mutableStateOf(false) }
    // Null until the attach menu first opens. It stays null, and is fetched again on the next
    // opening, until a fetch returns a list.
    val tools = remember { mutableStateOf<List<HomeApi.CatalogTool>?>(null) }
    // Starts a voice upload in scopeSend and stores the job, so the upload bar's cancel button can
    // stop it. A missing reply sends id 0.
    val onSendVoice: (File, HomeApi.ChatMessage?) -> Unit = { f, reply ->
        activeUploadJob.value = scopeSend.launch {
            uploadChatThreadVoice(convId, f, reply?.id ?: 0, onNeedLogin, sending, uploadProgress, tick, replyingTo, sendErr, activeUploadJob)
        }
    }
    // Picked images are copied off the main thread on Dispatchers.IO before they appear as pending
    // attachments.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scopeSend.launch(Dispatchers.IO) { GalleryAttachmentLoader.load(uris, context, pendingAttachments, pendingAttachmentIsVoice) }
    }
    // A null uri, when the picker is dismissed, is ignored.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scopeSend.launch { FilePickerAttachmentLoader.load(context, it, pendingAttachments, pendingAttachmentIsVoice) } }
    }
    // The result is ignored. After granting, the user must press the mic again to start recording.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Recomputed on each recomposition. Hidden messages drop out of the list, the selection and
    // the action sheet's index.
    val shownMessages = messages.value.filter { !ChatPrefs.isMsgHidden(it.id) }
    // Pairs each shown message with the one shown before it. For shown [a, b, c] this gives (a,
    // null), (b, a), (c, b), so a hidden message is never anyone's predecessor.
    val rows = shownMessages.mapIndexed { i, m -> ChatMessageRow(m, shownMessages.getOrNull(i - 1)) }

    // Queued messages go, in order, once the connection is back.
    fun flushQueue() = scopeSend.launch {
        // Takes a snapshot of this conversation's queue and sends the entries strictly one after
        // another, in queue order.
        for (q in ChatOfflineQueue.peekAll().filter { it.convId == convId }) {
            // A queued reply goes with its quote.
            var ok = false
            // The callback sets ok. The reply target is wrapped in a fresh state, found among the
            // loaded messages, so the composer's own replyingTo is untouched. If the quoted
            // message is not loaded, the state holds null.
            sendChatThreadMessage(convId, q.text, q.replyId ?: 0, listState, onNeedLogin, { ok = it }, sending,
                mutableStateOf(messages.value.firstOrNull { it.id == q.replyId }), tick, messages, failedDraft, sendErr)
            // Stopping at the first failure keeps the failed entry and everything after it queued,
            // so later messages never overtake it.
            if (!ok) break
            // An entry leaves the queue only after its send succeeds.
            ChatOfflineQueue.remove(q)
        }
        // Refreshes the pending lines and reloads the thread so the sent messages appear.
        queued.value = ChatOfflineQueue.peekAll().filter { it.convId == convId }
        tick.value++
    }

    DisposableEffect(Unit) { VoicePlaybackDisposable(voicePlayback) }
    DisposableEffect(Unit) {
        // The reply target is passed as its value at first composition, while the recording pieces
        // are passed as state holders.
        VoiceRecordingDisposer(recording, onSendVoice, replyingTo.value, recorder, recordLocked, recordDragOffsetX, recordDragOffsetY, voiceFile)
    }
    // The waveform follows the microphone's level while recording.
    LaunchedEffect(recording.value) {
        // maxAmplitude runs 0..32767, so 16383 gives about 0.5. If reading it throws, or there is
        // no recorder, the level is 0. It is sampled every 100 ms while recording stays true.
        while (recording.value) { recordLevel.value = ((recorder.value?.let { runCatching { it.maxAmplitude }.getOrNull() } ?: 0) / 32767f).coerceIn(0f, 1f); delay(100) }
    }
    // Loads the tools catalog only when the attach menu opens and nothing has been loaded yet.
    LaunchedEffect(showAttach.value) { if (showAttach.value && tools.value == null) tools.value = HomeApi.toolsCatalog() }
    // Listeners are registered per convId. On dispose all three are removed and the current text
    // is saved as the draft.
    DisposableEffect(convId) {
        // Frames without a data object are dropped. The event is data.payload when present,
        // otherwise data itself.
        val offMsg = ChatWs.addMessageListener { frame ->
            val d = frame.optJSONObject("data") ?: return@addMessageListener
            val inner = d.optJSONObject("payload") ?: d
            when (inner.optString("type")) {
                "chat_message" -> scopeSend.launch {
                    val cid = inner.optInt("conversation_id")
                    // The frame's created_at overrides the parsed message's time. A null parse is
                    // ignored.
                    val incoming = HomeApi.chatMessageFromWire(inner)?.copy(createdAt = inner.optString("created_at"))
                    if (cid == convId && incoming != null) {
                        peerTyping.value = false
                        // Clears the typing indicator first, because a message from the peer ends
                        // their typing.
                        appendIncomingMessage(listState, incoming, convId, context, messages, myId, showLatest)
                        // Scrolled up: the message waits below and the "new" button shows.
                        if ((listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: 0) < messages.value.lastIndex - 1) showLatest.value = true
                    } else if (cid > 0) {
                        // org.json's optString returns "" for a missing key, so fromName is used
                        // only when there is no sender object at all. A conversation id of 0, the
                        // optInt default, raises no banner.
                        showOtherConvBanner(inner.optJSONObject("sender")?.optString("name") ?: inner.optString("fromName"), otherConvBanner)
                    }
                }
                "typing" -> scopeSend.launch {
                    // Skips typing frames for other conversations and frames whose sender id,
                    // parsed from a string, equals myId.
                    if (inner.optInt("convId") != convId || d.optJSONObject("from")?.optString("id")?.toIntOrNull() == myId.value) return@launch
                    // Each typing frame restarts the timeout job, so the indicator clears only
                    // after a quiet period following the last frame.
                    peerTyping.value = inner.optBoolean("typing")
                    typingJob.value?.cancel()
                    typingJob.value = scopeSend.launch { clearPeerTypingAfterTimeout(peerTyping) }
                }
                // An edit, reaction, deletion, pin or read receipt by the other member: reload.
                "chat_update" -> if (inner.optInt("conversation_id") == convId) scopeSend.launch { tick.value++ }
            }
        }
        // The socket's user id replaces myId, which changes which bubbles count as mine.
        val offUser = ChatWs.addUserListener { id -> scopeSend.launch { updateMyId(id, myId) } }
        // Every reconnect flushes the queue. A disconnect only flips the flag, so later sends are
        // queued.
        val offState = ChatWs.addStateListener { up -> scopeSend.launch { online.value = up; if (up) flushQueue() } }
        onDispose { offMsg(); offUser(); offState(); HomeApi.saveChatDraft(convId, text.value) }
    }

    LaunchedEffect(convId, tick.value) {
        // Ids present before the fetch. A message newer than the page and absent here arrived live
        // during the fetch.
        val had = messages.value.map { it.id }.toSet()
        // The group flag decides whether others' rows show avatars.
        val (latest, group) = HomeApi.chatMessagesDetail(convId)
        isGroup.value = group
        // A reload that brings new messages (an upload, a queued send) follows them when at the end.
        val follow = (listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: 0) >= messages.value.lastIndex - 1
        // The last id before merging. A change here means new messages reached the end.
        val before = messages.value.lastOrNull()?.id
        if (latest.isNotEmpty()) {
            // Older pages already loaded stay, and so do live messages that came during the fetch;
            // the latest page replaces what it covers.
            val from = latest.minOf { it.id }
            val to = latest.maxOf { it.id }
            messages.value = (messages.value.filter { it.id < from || (it.id > to && it.id !in had) } + latest)
                .sortedWith(ChatMessageThenByIdComparator(ChatMessageCreatedAtComparator()))
            // Caches the merged list so the next opening of this conversation shows it at once.
            HomeApi.rememberConversationMessages(convId, messages.value)
        }
        // Marks the conversation read after every reload, including those triggered by tick.
        HomeApi.markConvRead(convId)
        // Scrolls on the first load, or when the user was at the end and the last id changed.
        // withFrameNanos waits one frame so the new items are laid out before the scroll.
        if (loading.value || (follow && messages.value.lastOrNull()?.id != before)) { withFrameNanos { }; scrollToLastMessage(listState, messages) }
        // Cleared after the first reload even when the fetch returned nothing.
        loading.value = false
    }
    LaunchedEffect(listState) {
        // Emits only when "within the first two items" flips, so the loader runs on reaching the
        // top, not on every scroll step.
        snapshotFlow { listState.firstVisibleItemIndex <= 1 }.distinctUntilChanged()
            .collect(ChatThreadOlderLoader(listState, convId, canLoadOlder, isLoadingOlder, loading, messages))
    }
    LaunchedEffect(listState) {
        // True within two items of the end. With 50 items, a last visible index of 48 counts and
        // 47 does not.
        snapshotFlow { (listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: 0) >= listState.layoutInfo.totalItemsCount - 2 }
            .distinctUntilChanged().collect(ShowLatestCollector(showLatest))
    }
    LaunchedEffect(forwardingMessage.value) {
        // Runs each time a message is chosen for forwarding, so the target list is fetched fresh.
        if (forwardingMessage.value != null) convs.value = HomeApi.conversations().filter { it.id != convId }
    }

    fun send() {
        // Pending images or a file go first, one after another, each with its progress.
        val files = pendingAttachments.value
        if (files.isNotEmpty()) {
            pendingAttachments.value = emptyList()
            activeUploadJob.value = scopeSend.launch {
                for (f in files) uploadChatFile(convId, f, replyingTo.value?.id ?: 0, onNeedLogin, sending, uploadProgress, tick, replyingTo, sendErr, activeUploadJob)
            }
        }
        val body = text.value.trim()
        // Pending attachments have already started by now, so attachments with empty text upload
        // and then stop here.
        if (body.isEmpty() || sending.value) return
        val editing = editingMessage.value
        // The composer is cleared before the network call. A failed new message puts the text back
        // through the callback.
        text.value = ""
        // Tells the peer typing stopped, because the text just left the field.
        ChatWs.sendTyping(convId, false)
        // An edit ignores the reply target and the offline check, and goes straight to
        // editChatMessage.
        if (editing != null) {
            scopeSend.launch { editChatMessage(convId, editing.id, body, messages, editingMessage, actionErr) }
            return
        }
        if (!online.value) {
            // The reply id is stored with the queued text, so the flush can quote it later.
            ChatOfflineQueue.enqueue(convId, body, replyingTo.value?.id)
            queued.value = ChatOfflineQueue.peekAll().filter { it.convId == convId }
            replyingTo.value = null
            return
        }
        scopeSend.launch {
            // Success plays the send feedback. Failure restores the text from failedDraft, falling
            // back to the body.
            sendChatThreadMessage(convId, body, replyingTo.value?.id ?: 0, listState, onNeedLogin, { ok ->
                if (ok) WChatFeedback.send(context) else text.value = failedDraft.value ?: body
            }, sending, replyingTo, tick, messages, failedDraft, sendErr)
        }
    }

    // A Box, so the overlays composed after the column are drawn over it.
    Box(Modifier.fillMaxSize().background(WaColors.chatBg)) {
        Column(Modifier.fillMaxSize()) {
            // Header: back, the other member (their page), typing or online, the call.
            Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // In selection mode, the header becomes a count and bulk actions in place of the
                // contact row.
                if (selectionMode.value) {
                    IconButton(onClick = { selectionMode.value = false; selectedIds.clear() }) { Icon(Icons.Filled.Close, "إلغاء التحديد", tint = Color.White) }
                    Text("${selectedIds.size} محددة", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Resolved at click time against the shown list, so the actions run in list
                    // order and skip hidden messages.
                    val picked = { shownMessages.filter { it.id in selectedIds } }
                    // Runs the action for each picked message in sequence, then leaves selection
                    // mode and reloads.
                    fun bulk(action: suspend (HomeApi.ChatMessage) -> Unit) = scopeSend.launch {
                        picked().forEach { action(it) }
                        selectionMode.value = false; selectedIds.clear(); tick.value++
                    }
                    IconButton(onClick = { bulk { togglePinMessage(it) } }) { Icon(Icons.Filled.PushPin, "تثبيت المحددة", tint = Color.White) }
                    IconButton(onClick = { bulk { toggleStarMessage(it) } }) { Icon(Icons.Filled.Star, "تمييز المحددة", tint = Color.White) }
                    // Own messages are deleted. Others are only hidden locally, which removes them
                    // from shownMessages.
                    IconButton(onClick = { bulk { m -> if (m.fromId == myId.value) deleteMessage(m) else ChatPrefs.hideMsg(m.id) } }) {
                        Icon(Icons.Filled.Delete, "حذف المحددة", tint = Color.White)
                    }
                } else {
                    IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) { AppIcon(ArrowIcon(directional = true), "رجوع", tint = Color.White, modifier = Modifier.size(20.dp).mirrorRtl()) }
                    // The contact area opens the profile only when a handle is present.
                    Row(Modifier.weight(1f).clickable(enabled = handle.isNotEmpty()) { onOpenSpecialist(handle) }, verticalAlignment = Alignment.CenterVertically) {
                        NetworkAvatar(pic, title, 38.dp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Typing wins over online. Online comes from the cached conversation
                            // list and is not fetched here.
                            val status = when {
                                peerTyping.value -> "يكتب…"
                                HomeApi.cachedConversations()?.firstOrNull { it.id == convId }?.online == true -> "متصل الآن"
                                else -> ""
                            }
                            if (status.isNotEmpty()) Text(status, color = WaColors.green, fontSize = 12.sp)
                        }
                    }
                    // The call button appears only for a positive session id.
                    if (sessionId > 0) IconButton(onClick = { onStartCall(sessionId, title) }) { Icon(Icons.Filled.Call, "اتصال", tint = Color.White) }
                }
            }
            otherConvBanner.value?.let {
                Text(it, color = Color.White, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(ellanexAccent.copy(alpha = 0.85f)).padding(8.dp))
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows only while loading with no cached messages to display.
                if (loading.value && messages.value.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center), color = ellanexAccent)
                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Rows are keyed by message id so each keeps its state across merges. A
                    // LazyColumn rejects duplicate keys, so ids in messages must stay unique.
                    items(rows.size, key = { rows[it].message.id }, contentType = ChatThreadListItemContentType(rows)) { i ->
                        val m = rows[i].message
                        val mine = m.fromId == myId.value
                        // A tap runs the selection toggle and then the tap-select helper. A long
                        // press enters selection mode before toggling. Avatars appear only on
                        // others' messages in groups.
                        ChatThreadRow(
                            mine, m.id in selectedIds, i, m.text,
                            { ChatThreadToggleSelection(selectedIds, m, selectionMode)(); ChatThreadSelectOnTap(m, selectionMode, selectedMessage)() },
                            { selectionMode.value = true; ToggleMessageSelection(selectedIds, m, selectionMode)() },
                            m, rows[i].previous, {}, if (isGroup.value && !mine) ({ NetworkAvatar(m.fromAvatar, m.fromName, 28.dp) }) else null,
                            chatMsgAt(m), { clipboard.setText(AnnotatedString(m.text)) }, { replyingTo.value = m }, {},
                            { _ ->
                                Box(Modifier.background(if (highlightId.value == m.id) ellanexAccent.copy(alpha = 0.3f) else Color.Transparent)
                                    .pointerInput(m.id) { detectSwipeToReply(m, replyingTo) }) {
                                    // The first argument is true at the start of each run of
                                    // messages from one sender, including the first row, whose
                                    // previous is null.
                                    ChatBubbleItem(rows[i].previous?.fromId != m.fromId, m, isGroup, selectionMode, selectedIds, mine,
                                        voicePlayback, scopeSend, onNeedLogin, tick, actionErr, lightboxUrl, shownMessages, listState, highlightId, toolViewer)
                                }
                            },
                            null, { HeartReactionClick(scopeSend, selectionMode, m, onNeedLogin, tick)() }, null, { lightboxUrl.value = it }, 1, 10, 2,
                        )()
                    }
                }
                // The button scrolls to the end, hides itself and marks the conversation read.
                if (showLatest.value) {
                    Row(Modifier.align(Alignment.BottomEnd).padding(12.dp).clip(RoundedCornerShape(18.dp)).background(WaColors.headerBg)
                        .clickable { scopeSend.launch { scrollToLastMessage(listState, messages); showLatest.value = false; HomeApi.markConvRead(convId) } }
                        .padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = WaColors.green)
                        Text("رسائل جديدة", color = Color.White, fontSize = 12.sp)
                    }
                }
            }
            if (peerTyping.value) ChatTypingDots(leftSide = true, modifier = Modifier.padding(start = 12.dp, bottom = 4.dp))
            // One line per queued message until a flush sends it.
            queued.value.forEach { q ->
                Text("⏱ " + q.text, color = ellanexTextSecondary, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp))
            }
            uploadProgress.value?.let { p ->
                Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("جارٍ الرفع $p%", color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Cancels the current upload job. With several files, the remaining ones stop
                    // with it.
                    TextButton(onClick = { activeUploadJob.value?.cancel() }) { Text("إلغاء الرفع") }
                }
            }
            if (pendingAttachments.value.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("📎 " + pendingAttachments.value.joinToString("، ") { it.name }, color = Color.White, fontSize = 12.sp, maxLines = 2, modifier = Modifier.weight(1f))
                    // Removing the attachments also deletes the copied files.
                    IconButton(onClick = { pendingAttachments.value.forEach { it.delete() }; pendingAttachments.value = emptyList() }) { Icon(Icons.Filled.Close, "إزالة المرفقات", tint = Color.White) }
                }
            }
            if (recording.value) {
                Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    RecordingWaveform(recordLevel.value, Modifier.weight(1f).height(28.dp))
                    // A locked recording no longer follows the finger, so explicit cancel and send
                    // buttons end it. The last argument to stopRecording chooses between
                    // discarding and sending.
                    if (recordLocked.value) {
                        TextButton(onClick = { stopRecording(onSendVoice, replyingTo.value, recorder, recording, recordLocked, recordDragOffsetX, recordDragOffsetY, voiceFile, false) }) { Text("إلغاء") }
                        TextButton(onClick = { stopRecording(onSendVoice, replyingTo.value, recorder, recording, recordLocked, recordDragOffsetX, recordDragOffsetY, voiceFile, true) }) { Text("إرسال") }
                    } else Text("اسحب جانبًا للإلغاء، أو لأعلى للقفل", color = ellanexTextSecondary, fontSize = 11.sp)
                }
            }
            if (showEmoji.value) {
                // The recent category is added in front only when it has emojis.
                val cats = listOf(EmojiCategory("recent", "🕘", "الأخيرة", ChatPrefs.recentEmojis())).filter { it.emojis.isNotEmpty() } + chatEmojiCategories
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 180.dp).background(WaColors.headerBg).padding(horizontal = 10.dp)) {
                    items(cats.size) { i ->
                        Text(cats[i].icon + " " + cats[i].title, color = ellanexTextSecondary, fontSize = 11.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Picking an emoji appends it to the draft and raises its rank among
                            // recent ones.
                            cats[i].emojis.forEach { e -> Text(e, fontSize = 22.sp, modifier = Modifier.clickable { text.value += e; ChatPrefs.bumpEmoji(e) }) }
                        }
                    }
                }
            }
            (sendErr.value ?: actionErr.value.ifEmpty { null })?.let { err ->
                Text(err, color = Color.White, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(Color(0xFFB00020))
                    .clickable { sendErr.value = null; actionErr.value = "" }.padding(8.dp))
            }
            // Composer: the quoted reply or the message being edited, then the field and send.
            (editingMessage.value ?: replyingTo.value)?.let { q ->
                Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(if (editingMessage.value != null) "تعديل الرسالة" else "الرد على ${q.fromName}", color = WaColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(q.text, color = ellanexTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The text is cleared only when editing, since editing filled the field with
                    // the old message.
                    IconButton(onClick = { if (editingMessage.value != null) text.value = ""; editingMessage.value = null; replyingTo.value = null }) {
                        Icon(Icons.Filled.Close, "إلغاء", tint = Color.White)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showEmoji.value = !showEmoji.value }, modifier = Modifier.size(36.dp)) { Icon(Icons.Filled.EmojiEmotions, "الرموز التعبيرية", tint = ellanexTextSecondary) }
                Box {
                    IconButton(onClick = { showAttach.value = true }, modifier = Modifier.size(36.dp)) { Icon(Icons.Filled.AttachFile, "إرفاق", tint = ellanexTextSecondary) }
                    DropdownMenu(expanded = showAttach.value, onDismissRequest = { showAttach.value = false }) {
                        // Opens the multi-image picker.
                        DropdownMenuItem(text = { Text("صور (حتى ٥)") }, onClick = { showAttach.value = false; pickImages.launch("image/*") })
                        DropdownMenuItem(text = { Text("ملف") }, onClick = { showAttach.value = false; pickFile.launch("*/*") })
                        // Tools appear once the catalog has loaded. Picking one sends it in
                        // scopeSend.
                        tools.value.orEmpty().forEach { tool ->
                            DropdownMenuItem(text = { Text("أداة: " + tool.title) }, onClick = {
                                showAttach.value = false
                                scopeSend.launch { sendChatTool(convId, tool, context, sending, tick, sendErr) }
                            })
                        }
                    }
                }
                // A custom field with its own placeholder, shown only while the text is empty.
                BasicTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        // Typing is told at most every two seconds.
                        val now = System.currentTimeMillis()
                        if (it.isNotEmpty() && now - lastTypingSent.value > 2000) { lastTypingSent.value = now; ChatWs.sendTyping(convId, true) }
                    },
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(WaColors.other).heightIn(min = 40.dp).padding(horizontal = 14.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                    cursorBrush = SolidColor(ellanexAccent),
                    decorationBox = { inner -> Box { if (text.value.isEmpty()) Text("اكتب رسالة", color = ellanexTextSecondary, fontSize = 14.sp); inner() } },
                )
                Spacer(Modifier.width(6.dp))
                // The mic shows only when there is nothing to send and nothing being edited.
                // Otherwise the send button takes its place.
                if (text.value.isBlank() && pendingAttachments.value.isEmpty() && editingMessage.value == null) {
                    // Hold to record; slide aside to cancel, up to lock; letting go sends.
                    Box(Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).background(WaColors.green).pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            // Without the permission, the gesture ends after asking. The user
                            // presses again once it is granted.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                askMic.launch(Manifest.permission.RECORD_AUDIO); return@awaitEachGesture
                            }
                            // If the recorder fails to start, the gesture ends with no recording
                            // state set.
                            val (f, r) = runCatching { VoiceRecorderStarter.start(context) }.getOrNull() ?: return@awaitEachGesture
                            voiceFile.value = f; recorder.value = r; recording.value = true
                            while (true) {
                                // Tracks only the first pointer of each event. Lifting it leaves
                                // the loop and sends.
                                val change = awaitPointerEvent().changes.first()
                                if (!change.pressed) break
                                recordDragOffsetX.value += change.positionChange().x
                                recordDragOffsetY.value += change.positionChange().y
                                // Offsets are in pixels. Dragging 160 px to either side exceeds
                                // 150 and discards the recording.
                                if (abs(recordDragOffsetX.value) > 150f) {
                                    stopRecording(onSendVoice, replyingTo.value, recorder, recording, recordLocked, recordDragOffsetX, recordDragOffsetY, voiceFile, false)
                                    return@awaitEachGesture
                                }
                                // Dragging more than 150 px up locks the recording and leaves the
                                // gesture, so lifting the finger no longer stops it.
                                if (recordDragOffsetY.value < -150f) { recordLocked.value = true; return@awaitEachGesture }
                            }
                            // An ordinary release sends the recording.
                            stopRecording(onSendVoice, replyingTo.value, recorder, recording, recordLocked, recordDragOffsetX, recordDragOffsetY, voiceFile, true)
                        }
                    }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Mic, "تسجيل صوتي", tint = Color.White) }
                } else IconButton(onClick = { send() }, enabled = !sending.value, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).background(WaColors.green)) {
                    Icon(Icons.AutoMirrored.Filled.Send, "إرسال", tint = Color.White, modifier = Modifier.mirrorRtl())
                }
            }
        }

        // The message's actions: its bubble, quick reactions, copy, reply, edit, delete, pin,
        // star, forward and select.
        selectedMessage.value?.let { m ->
            val mine = m.fromId == myId.value
            // Every sheet action ends with close, so the sheet never stays open after one.
            val close = { selectedMessage.value = null }
            // A tap on the dimmed backdrop closes the sheet.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable { close() }) {
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(WaColors.headerBg).clickable(enabled = false) {}.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ChatMessageContent(selectedIds, m, mine, voicePlayback, scopeSend, onNeedLogin, shownMessages, listState, selectionMode, tick,
                        actionErr, lightboxUrl, highlightId, toolViewer)()
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // The heart goes through ChatThreadAddReaction. The other quick reactions
                        // pass their emoji to addReaction.
                        Text("❤", fontSize = 22.sp, modifier = Modifier.clickable { ChatThreadAddReaction(scopeSend, selectionMode, m, onNeedLogin, tick)(); close() })
                        listOf("👍", "😂", "😮", "😢", "🙏").forEach { e ->
                            Text(e, fontSize = 22.sp, modifier = Modifier.clickable { scopeSend.launch { addReaction(m, e, onNeedLogin, tick, actionErr) }; close() })
                        }
                    }
                    // Takes read status, edited flag and index in the shown list. Editing fills
                    // the field with the message and drops any reply. Deleting removes own
                    // messages on the server and hides others locally, then bumps tick.
                    ChatMessageActions(m.text, chatMsgAt(m), mine, m.status == "read", m.isEdited, shownMessages.indexOf(m),
                        { clipboard.setText(AnnotatedString(m.text)); close() },
                        { replyingTo.value = m; close() },
                        { editingMessage.value = m; replyingTo.value = null; text.value = m.text; close() },
                        { if (mine) scopeSend.launch { deleteChatMessage(m, onNeedLogin, tick, sendErr) } else { ChatPrefs.hideMsg(m.id); tick.value++ }; close() },
                        1, 0)()
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // The labels flip with the message's current pinned and starred flags.
                        ChatSheetAction(if (m.pinned) "إلغاء التثبيت" else "تثبيت") { scopeSend.launch { togglePinned(m, onNeedLogin, tick, actionErr) }; close() }
                        ChatSheetAction(if (m.starred) "إلغاء التمييز" else "تمييز") { scopeSend.launch { toggleStarred(m, onNeedLogin, tick, actionErr) }; close() }
                        ChatSheetAction("تحويل") { forwardingMessage.value = m; close() }
                        // Enters selection mode with this message already selected.
                        ChatSheetAction("تحديد") { selectionMode.value = true; selectedIds.add(m.id); close() }
                    }
                }
            }
        }

        // The lightbox: pinch to zoom, save to the gallery.
        lightboxUrl.value?.let { url ->
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // Pinch gestures update imageScale, which graphicsLayer applies to both axes.
                ChatImage(url, Modifier.fillMaxSize().pointerInput(Unit) { detectImageZoom(imageScale) }
                    .graphicsLayer(scaleX = imageScale.value, scaleY = imageScale.value))
                Row(Modifier.align(Alignment.TopStart).padding(6.dp)) {
                    // Closing resets the zoom so the next image opens at scale 1.
                    IconButton(onClick = { lightboxUrl.value = null; imageScale.value = 1f }) { Icon(Icons.Filled.Close, "إغلاق", tint = Color.White) }
                    // Saving runs on Dispatchers.IO.
                    IconButton(onClick = { scopeSend.launch(Dispatchers.IO) { saveImageToGallery(url, context) } }) { Icon(Icons.Filled.Download, "حفظ في المعرض", tint = Color.White) }
                }
            }
        }
        // A tool message opens in its page.
        toolViewer.value?.let { (url, label) ->
            Column(Modifier.fillMaxSize().background(WaColors.chatBg)) {
                Row(Modifier.fillMaxWidth().background(WaColors.headerBg), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { toolViewer.value = null }) { Icon(Icons.Filled.Close, "إغلاق", tint = Color.White) }
                    Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // The factory runs once per view, so the URL is loaded when the view is created.
                AndroidView({ WebView(it).apply { settings.javaScriptEnabled = true; loadUrl(url) } }, Modifier.weight(1f).fillMaxWidth())
            }
        }

        // Forward: the other conversations; a tap sends the message there.
        forwardingMessage.value?.let { msg ->
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable { forwardingMessage.value = null }) {
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(WaColors.headerBg).padding(14.dp)) {
                    Text("تحويل إلى", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(top = 8.dp)) {
                        // One row per other conversation. ForwardTargetRow receives the message
                        // and the sheet's state to send it and close.
                        items(convs.value.size) { i -> ForwardTargetRow(i, scopeSend, msg, convs, forwardingMessage, sendErr) }
                    }
                }
            }
        }
    }
}

/*
 * Shows the user's conversation list as a Compose screen that updates live from the chat socket.
 * Cached conversations from HomeApi render at once. A single launched effect then fetches fresh
 * conversations and the account in parallel, and registers two socket listeners: one marks who is
 * typing, the other folds new messages into the cached list. On each recomposition the visible
 * rows are derived by dropping hidden conversations, applying the search text and the selected
 * tab, and moving pinned ones up in the all tab. A row callback sets rowActions, which opens a
 * dialog that mutes or hides a conversation through ChatPrefs.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * onOpenConv is passed to each row unchanged, onNeedLogin fires only from the guest sign-in
 * button, and onBack fires from the header arrow. Guests never see conversations: the effect
 * clears items for them, and the body shows a sign-in prompt instead.
 */
@Composable
fun ChatListScreen(onBack: () -> Unit = {}, onOpenConv: (Int, String, String) -> Unit = { _, _, _ -> }, onNeedLogin: () -> Unit = {}) {
    // Loading starts true only when there is no cached list, so a return visit skips the spinner
    // and shows the cache at once.
    var loading by remember { mutableStateOf(HomeApi.cachedConversations() == null) }
    var isGuest by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf(HomeApi.cachedConversations() ?: emptyList()) }
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("all") }   // all | unread | pinned
    var refreshTick by remember { mutableStateOf(0) }
    var flagsTick by remember { mutableStateOf(0) }    // bump to refresh pin/mute/hidden lookups
    var lastRefreshAt by remember { mutableStateOf(0L) }
    var rowActions by remember { mutableStateOf<HomeApi.Conversation?>(null) }
    // Zero means nobody is typing. Only one conversation can be marked at a time, so a typing
    // frame for another conversation replaces the mark.
    var typingConvId by remember { mutableStateOf(0) }   // conversation where another user is typing
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // Listen for "is typing" frames; only the chat list shows who is typing under a conversation.
        val typingOff = ChatWs.addMessageListener { frame ->
            val d = frame.optJSONObject("data") ?: return@addMessageListener
            // Frames come in two shapes: the event under data.payload, or the event directly under
            // data. Falling back to d handles both.
            val inner = d.optJSONObject("payload") ?: d
            if (inner.optString("type") != "typing") return@addMessageListener
            // Ignore our own typing: compare the sender id with ours.
            if ((d.optJSONObject("from")?.optString("id")?.toIntOrNull() ?: 0) == HomeApi.cachedUserId) return@addMessageListener
            // Only typing true is acted on. A frame with typing false leaves the mark in place
            // until the timer below clears it.
            if (inner.optBoolean("typing")) {
                typingConvId = inner.optInt("convId", 0)
                scope.launch {
                    delay(2500)
                    // After 2.5 seconds the mark is cleared, but only if it still points at this
                    // conversation. Example: typing in 7 at 0s, then in 9 at 1s; the timer for 7
                    // fires at 2.5s, sees 9 and leaves it.
                    if (typingConvId == inner.optInt("convId", 0)) typingConvId = 0
                }
            }
        }
        // Live: when a new chat message arrives, refresh that conversation in the list.
        val liveOff = ChatWs.addMessageListener { frame ->
            val d = frame.optJSONObject("data") ?: return@addMessageListener
            val inner = d.optJSONObject("payload") ?: d
            if (inner.optString("type") != "chat_message") return@addMessageListener
            // With a payload wrapper the message fields sit on the payload itself. Without one
            // they are nested a level deeper under data.data, and a frame missing that object is
            // dropped.
            val msg = if (d.optJSONObject("payload") != null) inner
                      else inner.optJSONObject("data") ?: return@addMessageListener
            // optInt defaults to 0, so a missing, zero or negative conversation id makes the frame
            // ignored.
            val convId = msg.optInt("conversation_id", 0).takeIf { it > 0 } ?: return@addMessageListener
            scope.launch {
                // The sender may arrive as an object with a name or as a bare string; anything
                // else becomes an empty name.
                val sender = msg.opt("sender")
                val name = when (sender) {
                    is JSONObject -> sender.optString("name", "")
                    is String -> sender
                    else -> ""
                }
                // Blank values and the literal text null both count as no media and are passed on
                // as null.
                val media = msg.optString("media", "").takeIf { it.isNotBlank() && it != "null" }
                val mediaType = msg.optString("media_type", "").takeIf { it.isNotBlank() && it != "null" }
                // The cache is updated first, and items is re-read from it afterwards.
                HomeApi.refreshConversationLocally(
                    convId = convId,
                    lastBody = msg.optString("body", ""),
                    lastAt = msg.optString("created_at", ""),
                    lastSender = name,
                    lastMedia = media,
                    lastMediaType = mediaType,
                )
                // Frames come only for the other members' messages; a muted conversation counts none.
                if (!ChatPrefs.isMuted(convId)) HomeApi.bumpConvUnread(convId)
                // If the cache is null at this point, the current rows are kept rather than
                // cleared.
                items = HomeApi.cachedConversations() ?: items
            }
        }
        try {
            // Show the cached list at once, then load the conversations and the account together.
            val cached = HomeApi.cachedConversations()
            // The cache is re-applied here so rows appear before the network calls finish.
            if (cached != null) { items = cached; loading = false }
            // coroutineScope waits for both requests. If either throws, the other is cancelled and
            // the exception lands in the catch below, leaving the cached rows on screen.
            val (convs, me) = coroutineScope {
                val convsAsync = async { HomeApi.conversations() }
                val meAsync = async { HomeApi.me() }
                convsAsync.await() to meAsync.await()
            }
            // A guest account empties items whatever the cache held.
            isGuest = me.guest
            // Fresh results replace the list only when they are non-empty or there was no cache,
            // so an empty response never wipes cached rows. Example: the cache has 4 conversations
            // and the server returns none; the 4 stay.
            if (isGuest) items = emptyList() else if (convs.isNotEmpty() || cached == null) items = convs
        } catch (_: Exception) { /* already shown cache or stay empty */ }
        // These lines run after success and failure alike, so the spinner stops even when the
        // requests fail.
        lastRefreshAt = System.currentTimeMillis()
        loading = false
        // The listeners stay until the screen leaves composition, which cancels this effect.
        try { awaitCancellation() } finally {
            // Both listeners are removed when the effect is cancelled, so frames that arrive after
            // the screen leaves no longer write to its state.
            liveOff()
            typingOff()
        }
    }

    // A conversation counts as pinned when any of its cached messages is pinned.
    val isPinned = remember {
        { c: HomeApi.Conversation ->
            HomeApi.cachedConversationMessages(c.id)?.any { it.pinned } ?: false
        }
    }

    // Hidden conversations are removed before any other step. visibleItems also decides whether
    // the search bar and tabs appear.
    val visibleItems = items.filter { !ChatPrefs.isHidden(it.id) }
    // A row passes when the query is blank or appears, ignoring case, in its title, otherName or
    // last message, and when it also satisfies the active tab.
    val filtered = visibleItems.filter { c ->
        val matchesQuery = query.isBlank() || c.title.contains(query, true) || c.otherName.contains(query, true) || c.lastMessage.contains(query, true)
        // These keys must match the ones the tab row produces; an unknown key behaves like all.
        val matchesFilter = when (filter) {
            "unread" -> HomeApi.chatUnreadCount(c.id) > 0
            "pinned" -> isPinned(c)
            else -> true
        }
        matchesQuery && matchesFilter
    }
    // Sorting a Boolean in descending order puts pinned rows (true) first. The sort is stable, so
    // rows keep their fetched order within each group. The other tabs keep the filtered order.
    val shown = if (filter == "all") filtered.sortedByDescending { isPinned(it) } else filtered

    Box(modifier = Modifier.fillMaxSize().background(WaColors.listBg)) {
        Column(Modifier.fillMaxSize()) {
            // Header
            Row(modifier = Modifier.fillMaxWidth().background(WaColors.headerBg).padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) { AppIcon(ArrowIcon(directional = true), "رجوع", tint = Color.White, modifier = Modifier.size(20.dp).mirrorRtl()) }
                Spacer(Modifier.width(4.dp))
                Text("المحادثات", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
            }

            // Search — only when the list is long enough to need it (hidden for ≤3 chats, gone for guests)
            if (visibleItems.size > 3 && !isGuest) {
                // The query survives when the bar hides. If hiding a conversation drops the count
                // to 3, the old text keeps filtering rows with no bar left to clear it.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.05f)),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, Modifier.padding(start = 10.dp).size(17.dp), tint = ellanexTextSecondary)
                    // The decoration box draws the right-aligned hint only while the query is
                    // empty, under the field's own inner content.
                    BasicTextField(
                        value = query, onValueChange = { query = it },
                        modifier = Modifier.weight(1f).padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                        textStyle = TextStyle(color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Right),
                        cursorBrush = SolidColor(ellanexAccent),
                        decorationBox = { inner -> Box { if (query.isEmpty()) Text("ابحث في المحادثات...", color = ellanexTextSecondary, fontSize = 13.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right); inner() } },
                    )
                }
            }

            // Filter tabs (الكل / غير مقروءة / المثبتة)
            if (!isGuest && visibleItems.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Choosing a tab only swaps the filter key; the rows are re-derived from the
                    // same items on the next recomposition.
                    listOf("all" to "الكل", "unread" to "غير مقروءة", "pinned" to "المثبتة").forEach { (key, label) ->
                        val active = filter == key
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(16.dp))
                                .background(if (active) WaColors.chipSel else Color.Transparent)
                                .border(0.5.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(16.dp))
                                .clickable { filter = key; refreshTick++ }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) { Text(label, color = if (active) Color.White else ellanexTextSecondary, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal) }
                    }
                }
            }

            when {
                // Branch order matters. The spinner wins over the guest prompt, and the guest
                // prompt wins over the empty state, so a guest never reaches the list.
                loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellanexAccent) }
                isGuest -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.ChatBubbleOutline, null, Modifier.size(52.dp), tint = ellanexTextSecondary)
                        Spacer(Modifier.height(10.dp))
                        Text("سجّل الدخول لعرض محادثاتك", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(14.dp))
                        Box(modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(ellanexAccent, ellanexAccent2))).clickable { onNeedLogin() }.padding(horizontal = 28.dp, vertical = 12.dp)) { Text("تسجيل الدخول", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                    }
                }
                shown.isEmpty() -> {
                    // Truly empty (no chats started) vs. a filter/search returning zero
                    val (icon, title, sub) = when {
                        // The query is checked first, so a search with no results while on the
                        // unread or pinned tab shows the search message.
                        query.isNotBlank() -> Triple(Icons.Filled.Search, "لا نتائج للبحث", "جرّب كلمة أخرى")
                        filter == "unread" -> Triple(Icons.Filled.MarkEmailUnread, "لا رسائل غير مقروءة", "كل محادثاتك مقروءة — تمام")
                        filter == "pinned" -> Triple(Icons.Filled.PushPin, "لا محادثات مثبتة", "اضغط مطولًا على محادثة لخياراتها، والتثبيت من داخل المحادثة")
                        else -> Triple(Icons.Filled.ChatBubbleOutline, "لا توجد محادثات بعد", "ستظهر محادثاتك مع الأخصائيين هنا")
                    }
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(icon, null, Modifier.size(52.dp), tint = ellanexTextSecondary)
                            Spacer(Modifier.height(10.dp))
                            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(6.dp))
                            Text(sub, color = ellanexTextSecondary, fontSize = 12.5.sp, textAlign = TextAlign.Center)
                            // The restore link appears in any empty state while ChatPrefs holds
                            // hidden ids, even when the emptiness comes from the search.
                            if (ChatPrefs.hasHidden()) {
                                Spacer(Modifier.height(14.dp))
                                Text("استعادة المحادثات المخفية", modifier = Modifier.clickable { ChatPrefs.restoreHidden(); flagsTick++ }, color = ellanexAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by conversation id, which Compose requires to be unique
                    // within the list. Each row gets the full shown list and its index, and its
                    // callback stores the chosen conversation in rowActions to open the dialog
                    // below.
                    itemsIndexed(shown, key = { _, c -> c.id }) { index, c ->
                        conversationRowItem(index, c, shown, onOpenConv, { rowActions = it }, isPinned, typingConvId)
                    }
                }
            }
        }

        // Conversation quick actions: mute, hide or cancel
        rowActions?.let { c ->
            AlertDialog(
                onDismissRequest = { rowActions = null },
                title = {},
                text = { Text(c.title.ifEmpty { c.otherName.ifEmpty { "محادثة" } }) },
                confirmButton = {
                    TextButton(onClick = { ChatPrefs.toggleMuted(c.id); rowActions = null; flagsTick++ }) {
                        // Mute is a toggle, so the same button unmutes a conversation that is
                        // already muted. Each button clears rowActions, which closes the dialog.
                        muteActionText(c)
                    }
                },
                dismissButton = {
                    Row {
                        // Hiding only records the id in ChatPrefs. The conversation stays in items
                        // and drops out through the isHidden filter above.
                        TextButton(onClick = { ChatPrefs.hide(c.id); rowActions = null; flagsTick++ }) { Text("إخفاء") }
                        // Cancel just clears rowActions; tapping outside does the same through
                        // onDismissRequest.
                        TextButton(onClick = { rowActions = null }) { Text("إلغاء") }
                    }
                },
            )
        }
    }
}

/*
 * Looks up a private conversation with otherUserId when the screen first composes, and passes any
 * positive id to onOpenConv. If the lookup finds none, the screen shows an avatar, a prompt and a
 * one-line composer. Sending calls HomeApi.sendChatDirect in a coroutine from the remembered scope
 * and reuses onOpenConv with the returned id. All state lives in four remembered variables, and
 * navigation belongs entirely to the caller through onOpenConv and onBack.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Contacting a user: an existing private conversation opens at once; otherwise the first message
// starts one, which then opens.
@Composable
fun DirectChatScreen(
    otherUserId: Int,
    name: String,
    onOpenConv: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Starts true, so the spinner shows and the composer stays hidden until the lookup settles.
    // Only a failed lookup sets it to false.
    var looking by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on otherUserId, so the lookup runs again if the screen is recomposed for a different
    // user. When a conversation is found, looking stays true and the spinner remains until the
    // caller leaves the screen. An id of zero or below means there is no conversation yet.
    LaunchedEffect(otherUserId) {
        val id = HomeApi.privateConvWith(otherUserId)
        if (id > 0) onOpenConv(id) else looking = false
    }

    Column(Modifier.fillMaxSize().background(WaColors.chatBg)) {
        Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) { AppIcon(ArrowIcon(directional = true), "رجوع", tint = Color.White, modifier = Modifier.size(20.dp).mirrorRtl()) }
            // An empty name falls back to a generic title. The prompt below uses a different
            // fallback word.
            Text(name.ifEmpty { "المحادثة" }, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (looking) CircularProgressIndicator(color = ellanexAccent)
            else Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                NetworkAvatar("", name, 64.dp)
                Spacer(Modifier.height(12.dp))
                Text("ابدأ المحادثة مع ${name.ifEmpty { "المستخدم" }}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // err is set only by a failed send, and nothing here resets it. After one failure
                // the message stays on screen through later attempts.
                err?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
            }
        }
        // The composer exists only after a lookup that found nothing, so no send can start while
        // the lookup is running.
        if (!looking) Row(Modifier.fillMaxWidth().background(WaColors.headerBg).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(WaColors.other).padding(horizontal = 14.dp, vertical = 10.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp), cursorBrush = SolidColor(ellanexAccent),
                decorationBox = { inner -> Box { if (text.isEmpty()) Text("اكتب رسالة", color = ellanexTextSecondary, fontSize = 14.sp); inner() } },
            )
            Spacer(Modifier.width(6.dp))
            IconButton(
                onClick = {
                    scope.launch {
                        // busy feeds into the button's enabled flag, so a second tap cannot start
                        // a duplicate send while this request runs. It is reset after the call
                        // whatever the result.
                        busy = true
                        // Sends text exactly as typed, including surrounding spaces. Blank text
                        // cannot get here because the button stays disabled until
                        // text.isNotBlank().
                        val id = HomeApi.sendChatDirect(otherUserId, text)
                        busy = false
                        // A positive id is taken as the conversation to open. Any other value
                        // leaves the typed text in place for a retry.
                        if (id > 0) onOpenConv(id) else err = "تعذر إرسال الرسالة — حاول مجددًا"
                    }
                },
                enabled = !busy && text.isNotBlank(),
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).background(WaColors.green),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "إرسال", tint = Color.White, modifier = Modifier.mirrorRtl()) }
        }
    }
}

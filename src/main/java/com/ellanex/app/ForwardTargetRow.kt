/*
 * Builds one entry of the forward-target list from the conversation at index i: its avatar, its
 * title, a label for its type and a green send icon, on a rounded dark row. The same msg and the
 * two states are passed to every row; each row adds only its own conversation to the forward call.
 * The call runs in a coroutine on scopeSend, so the click handler returns at once.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one conversation as a tappable row; tapping hands the row's conversation and the chosen
 * message to forwardMessage on scopeSend.
 */
@Composable
internal fun LazyItemScope.ForwardTargetRow(i: Int, scopeSend: CoroutineScope, msg: HomeApi.ChatMessage, convs: MutableState<List<HomeApi.Conversation>>, forwardingMessage: MutableState<HomeApi.ChatMessage?>, sendErr: MutableState<String?>) {
    // This is read on each recomposition. i must be a valid index into convs.value, or the lookup
    // throws.
    val c =
        convs.value[i]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF232E3D))
            .clickable { scopeSend.launch { forwardMessage(c, msg, forwardingMessage, sendErr) } }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        NetworkAvatar(c.otherPic, c.title, 34.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the leftover width, which pushes the send icon to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(c.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Only the exact type "specialist" gets the certified-specialist label; every other
            // type shows the generic conversation label.
            Text(
                if (c.type == "specialist") "أخصائي معتمد" else "محادثة",
                color = ellanexTextSecondary,
                fontSize = 11.sp,
            )
        }
        // The send icon has no content description; the row itself carries the click.
        Icon(Icons.AutoMirrored.Filled.Send, null, tint = WaColors.green, modifier = Modifier.size(16.dp))
    }
}

/*
 * Draws the chat's Compose building blocks: a message bubble, a centred day separator, the time
 * and delivery row under a message, and three pulsing typing dots. Message timestamps arrive as
 * strings. parseMsgDate turns them into a Date by trying three patterns in turn. msgDayKey reduces
 * a timestamp to a yyyy-MM-dd key, and ChatDaySeparator takes such a key and labels it.
 * ChatTimeStatus uses the same parser to show HH:mm. All of these share the top-level
 * SimpleDateFormat instances, which have no explicit time zone and so read and write in the
 * device's default zone.
 */
package com.ellanex.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// فقاعة الرسالة، محلّل الوقت والتاريخ، فاصل الأيام، الوقت/الحالة، ونقاط الكتابة.

@Composable
fun ChatBubbleBox(
    tail: ChatTail, mine: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit
) {
    val shape = ChatBubbleShape(tail)
    // Clip comes before background so the fill is cut to the bubble outline; the bubble never
    // grows wider than 290 dp.
    val base = modifier.widthIn(max = 290.dp).clip(shape)
        .background(if (mine) WaColors.mine else WaColors.other)
    // حشوة أوسع (14) في جهة الذيل و9 في الجهة الأخرى.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // In RTL the start edge is the right side, so the mapping flips: RTL with a LEFT tail gives
    // start 9 dp and end 14 dp, while LTR with a LEFT tail gives start 14 dp and end 9 dp.
    val padStart = if (rtl) if (tail == ChatTail.RIGHT) 14.dp else 9.dp
    else if (tail == ChatTail.LEFT) 14.dp else 9.dp
    val padEnd = if (rtl) if (tail == ChatTail.LEFT) 14.dp else 9.dp
    else if (tail == ChatTail.RIGHT) 14.dp else 9.dp
    // Padding sits after clip and background, so it is inner space inside the coloured bubble.
    Box(modifier = base.padding(start = padStart, top = 6.dp, end = padEnd, bottom = 6.dp)) {
        content()
    }
}

// ── محلّل الوقت والتاريخ ──────────────────────────
private val chatFullFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
/**
 * The quoted 'T' must match a literal T, so this only accepts ISO-style strings cut to exactly 19
 * characters.
 */
private val chatIsoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
private val chatDateOnlyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val chatDayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val chatTimeFmt = SimpleDateFormat("HH:mm", Locale.US)
/**
 * The Arabic locale makes month and weekday names come out in Arabic.
 */
private val chatLongFmt = SimpleDateFormat("d MMMM yyyy", Locale("ar"))
private val chatWeekdayFmt = SimpleDateFormat("EEEE", Locale("ar"))

/** يحلّل نص التاريخ (ISO أو yyyy-MM-dd HH:mm:ss أو yyyy-MM-dd) إلى Date؛ null إن تعذّر. */
fun parseMsgDate(raw: String): Date? {
    // Fewer than 10 characters cannot hold yyyy-MM-dd, so no pattern is tried.
    if (raw.length < 10) return null
    // Cutting to 19 characters drops any fractional seconds or zone suffix, so the wall-clock time
    // is read in the device zone.
    return try { chatIsoFmt.parse(raw.take(19)) } catch (_: Exception) {
        // The second try covers the space-separated form; replacing T lets an ISO string that
        // failed above still be read here.
        try { chatFullFmt.parse(raw.replace("T", " ").take(19)) } catch (_: Exception) {
            // The last resort keeps only the date part, which yields midnight of that day.
            try { chatDateOnlyFmt.parse(raw.take(10)) } catch (_: Exception) { null }
        }
    }
}

/** مفتاح اليوم للتجميع حسب التقويم (yyyy-MM-dd). */
fun msgDayKey(raw: String): String {
    // An unparseable timestamp yields an empty key rather than null.
    val d = parseMsgDate(raw) ?: return ""
    // The key is formatted in the device zone, so messages group by the local calendar day.
    return chatDayFmt.format(Calendar.getInstance().apply { time = d }.time)
}

/** فاصل تاريخ وسط الشات (اليوم/أمس/اليوم·ميلادي). */
@Composable
fun ChatDaySeparator(dayKey: String) {
    val label = run {
        // A key that fails to parse is shown as-is.
        val date = try { chatDateOnlyFmt.parse(dayKey) } catch (_: Exception) { null } ?: return@run dayKey
        // Today and yesterday are formatted with the same pattern and compared as strings, so the
        // key must have exactly the yyyy-MM-dd shape that msgDayKey produces.
        val today = chatDayFmt.format(Date())
        // Subtracting one from DAY_OF_YEAR rolls back across month and year boundaries.
        val yesterdayCal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val yesterday = chatDayFmt.format(yesterdayCal.time)
        when (dayKey) {
            today -> "اليوم"
            yesterday -> "أمس"
            else -> try { chatWeekdayFmt.format(date) + " · " + chatLongFmt.format(date) }
            catch (_: Exception) { dayKey }
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
    ) {
        Text(
            label, Modifier.clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.4f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color.White.copy(alpha = 0.7f), fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
    }
}

/** الوقت + «معدلة» + تأشيرة التسليم/القراءة تحت فقاعة رسائلي. */
@Composable
fun ChatTimeStatus(
    raw: String, mine: Boolean, status: String,
    sending: Boolean = false, isEdited: Boolean = false
) {
    Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        if (isEdited) {
            Text(
                "معدلة",
                color = if (mine) Color.White.copy(alpha = 0.75f) else ellanexTextSecondary, fontSize = 9.sp
            )
            Spacer(Modifier.width(3.dp))
        }
        val date = parseMsgDate(raw)
        // If parsing fails, characters 11 to 16 after T is replaced are taken as the HH:mm slot;
        // strings shorter than 16 characters show no time.
        val t = if (date != null) chatTimeFmt.format(date)
                else raw.replace("T", " ").let { if (it.length >= 16) it.substring(11, 16) else "" }
        Text(
            t,
            color = if (mine) Color.White.copy(alpha = 0.85f) else ellanexTextSecondary, fontSize = 10.sp
        )
        // Marks appear only on own messages. sending wins over any status; read and delivered
        // differ only by bold weight, and an unknown status shows nothing.
        if (mine) {
            Spacer(Modifier.width(4.dp))
            when {
                sending -> Text(
                    "◔", color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp
                )
                status == "read" -> Text(
                    "✓✓", color = WaColors.tick, fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
                status == "delivered" -> Text("✓✓", color = WaColors.tick, fontSize = 10.sp)
                status == "sent" -> Text("✓", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
            }
        }
    }
}

/** نقاط «يكتب...» المتحرّكة بنبض الشفافية. */
@Composable
fun ChatTypingDots(leftSide: Boolean, modifier: Modifier = Modifier) {
    // One infinite transition drives all three dots.
    val transition = rememberInfiniteTransition(label = "typing")
    Row(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(ellanexGlassCard)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each dot's tween waits i×180 ms, and the wait repeats every cycle, so the dots run 500,
        // 680 and 860 ms cycles from alpha 0.25 up to 1 and then restart.
        repeat(3) { i ->
            val phase by transition.animateFloat(
                initialValue = 0.25f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(500, delayMillis = i * 180), RepeatMode.Restart
                ),
                label = "dot$i"
            )
            // The animated phase is used directly as the dot's alpha.
            Box(
                Modifier.size(6.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .background(Color.White.copy(alpha = phase))
            )
        }
    }
}

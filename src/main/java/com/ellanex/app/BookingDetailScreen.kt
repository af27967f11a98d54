/*
 * Shows one booking to its client, with actions that depend on its status: join the call when it
 * is confirmed, cancel while it is pending or confirmed, and rate it once it is completed. The
 * booking passed in is not reloaded here. Instead, local flags for cancelled and reviewed override
 * what it says after an action succeeds. The cancel and review actions run in coroutines through
 * cancelBookingAction and submitReviewAction, which receive the state holders so they can set the
 * busy flag, the message and its kind, and the outcome flag. Those changes then recompose the
 * screen.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// One booking as a client sees it: cancel it while it is still ahead, join its call once
// confirmed, rate it once completed.
@Composable
fun BookingDetailScreen(
    booking: HomeApi.Booking,
    onBack: () -> Unit,
    onJoinCall: (Int) -> Unit,
) {
    // Tied to this screen's composition, so a running cancel or review is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Shared by both actions: while either one runs, both the cancel and submit buttons are
    // disabled.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Chooses the banner's kind and is passed to ToastBanner negated.
    val msgOk = remember { mutableStateOf(false) }
    // Once set, it overrides booking.status everywhere on this screen, because the booking itself
    // is not refetched.
    val cancelled = remember { mutableStateOf(false) }
    val reviewed = remember { mutableStateOf(false) }
    // Zero means no star is chosen yet, and the submit button stays disabled until one is.
    val stars = remember { mutableStateOf(0) }
    val comment = remember { mutableStateOf("") }
    // Every status check below reads this value. A booking that arrived as "confirmed" and was
    // then cancelled here reads "cancelled", so both its join and cancel buttons disappear.
    val status = if (cancelled.value) "cancelled" else booking.status

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        GlowBackground()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrow is mirrored for right-to-left layout.
                IconButton(onBack) { AppIcon(ArrowIcon(true), "رجوع", modifier = Modifier.mirrorRtl()) }
                Text("تفاصيل الحجز", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NetworkAvatar(booking.withPic, booking.withName, 48.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(booking.withName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("رقم الحجز #${booking.id}", color = ellanexTextSecondary, fontSize = 12.sp)
                    }
                }
                Text("التاريخ: ${booking.date}", color = Color.White, fontSize = 14.sp)
                // The hour is padded to two digits, so 9 shows as "09:00"; sessions are shown on
                // the hour.
                Text("الساعة: ${"%02d".format(booking.hour)}:00", color = Color.White, fontSize = 14.sp)
                // Uses the derived status, so a cancellation made here shows at once.
                Text("الحالة: ${bookingStatusLabel(status)}", color = ellanexAccent, fontSize = 14.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The banner sits above the action buttons, with its own spacer only when a message
            // exists.
            msg.value?.let { ToastBanner(!msgOk.value, it); Spacer(Modifier.height(12.dp)) }

            // The join button appears only for a confirmed booking and passes the booking's id to
            // onJoinCall.
            if (status == "confirmed") {
                Button({ onJoinCall(booking.id) }, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                    Text("الانضمام إلى الجلسة", color = ellanexBg, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
            }
            // Cancelling is offered for a pending or confirmed booking. While an action runs, the
            // button is disabled and shows a spinner in place of its label.
            if (status == "pending" || status == "confirmed") {
                OutlinedButton({ scope.launch { cancelBookingAction(booking, busy, msg, msgOk, cancelled) } },
                    Modifier.fillMaxWidth().height(50.dp), enabled = !busy.value, shape = RoundedCornerShape(14.dp)) {
                    if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), color = EllanexError, strokeWidth = 2.dp)
                    else Text("إلغاء الحجز", color = EllanexError, fontWeight = FontWeight.Bold)
                }
            }
            // Shown for a completed booking until a review goes through, after which reviewed
            // hides the card. The stars and comment live only in this composition.
            if (status == "completed" && !reviewed.value) {
                GlassCard {
                    Text("قيّم الجلسة", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Tapping star n sets stars to n, and every star up to n is filled: tapping
                    // the third fills stars 1 to 3.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        (1..5).forEach { n ->
                            Icon(if (n <= stars.value) Icons.Filled.Star else Icons.Filled.StarBorder, "$n نجوم",
                                Modifier.size(32.dp).clickable { stars.value = n }, tint = EllanexStar)
                        }
                    }
                    // The comment may stay empty; only the star count gates sending.
                    PlainField(comment.value, { comment.value = it }, "اكتب تعليقك (اختياري)", KeyboardType.Text)
                    // Enabled only when nothing is busy and at least one star is chosen.
                    Button({ scope.launch { submitReviewAction(booking.id, busy, msg, stars, comment, msgOk, reviewed) } },
                        Modifier.fillMaxWidth(), enabled = !busy.value && stars.value > 0,
                        colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                        Text("إرسال التقييم", color = ellanexBg, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Leaves room below the last card so it does not sit against the screen's bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

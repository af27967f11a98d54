/*
 * The booking widget for one specialist. It loads their schedule settings and price, then loads
 * the taken hours for every month the booking window touches. From these it works out each of the
 * next BOOKING_DAYS_AHEAD days' free hours and shows them as day and hour chips. Picking an hour
 * opens a confirm dialog whose action, confirmPendingBooking, may leave a checkout URL. A non-null
 * URL opens PaymentSheet, either for card payment in a WebView, after which the server is asked to
 * save the booking, or for uploading a manual transfer receipt. The reloadBookings counter is
 * bumped after payment or a refused slot so the taken hours are fetched again.
 */
package com.ellanex.app

import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime

// Sunday first: a weekly day off is stored as this index (0 = Sunday), as the schedule dialog writes it.
internal val scheduleDayNames = listOf("أحد", "اثنين", "ثلاثاء", "أربعاء", "خميس", "جمعة", "سبت")

// How far ahead a client can book.
private const val BOOKING_DAYS_AHEAD = 14L

/** A day's free hours: work hours less breaks on a day that is no weekly day off, less taken and past hours. */
private fun freeHours(s: HomeApi.SpecialistSettings, day: LocalDate, taken: HomeApi.BookingDay?): List<Int> {
    // java.time numbers Monday 1 to Sunday 7, so "% 7" turns Sunday into 0 and leaves Monday to
    // Saturday as 1 to 6, which matches scheduleDayNames and the stored day offs.
    if (day.dayOfWeek.value % 7 in s.weekOffs) return emptyList()
    // Read on each call, so today's hours that have already begun drop out as time passes and the
    // screen recomposes.
    val now = LocalDateTime.now()
    // A break is "13-14" or "17:00 - 18:00"; only the hours count.
    val breaks = s.breaks.mapNotNull { b ->
        b.split('-').map { it.trim().substringBefore(':').toIntOrNull() }.takeIf { it.size == 2 && it.all { h -> h != null } }
    }
    // The hours run from workStart up to but not including workEnd, so 9 to 17 offers 9 to 16. A
    // break [13, 14] removes only 13, and a break that doesn't parse into exactly two numbers is
    // ignored. A day with no entry in taken has nothing taken. Each hour must also start after
    // now: at 10:30 today, 9 and 10 are gone.
    return (s.workStart until s.workEnd).filter { h ->
        breaks.none { h >= it[0]!! && h < it[1]!! } && taken?.hours?.contains(h) != true && day.atTime(h, 0).isAfter(now)
    }
}

/**
 * The chip is always clickable; active only changes its fill, border and text style.
 */
@Composable
private fun SlotChip(text: String, active: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (active) ellanexAccent.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
            .border(1.dp, if (active) ellanexAccent else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(text, color = if (active) Color.White else ellanexTextSecondary, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Result and error messages for the caller's toast go into toastMsg, which the caller owns.
 * Booking and payment need the user signed in, and an AuthRequired is sent on to onNeedLogin.
 */
@Composable
fun BookingSection(specId: String, onNeedLogin: () -> Unit, toastMsg: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    // Keyed on specId, like price and takenDays, so switching specialist clears the old data until
    // the new one loads.
    val settings = remember(specId) { mutableStateOf<HomeApi.SpecialistSettings?>(null) }
    val price = remember(specId) { mutableStateOf(HomeApi.PriceInfo()) }
    val takenDays = remember(specId) { mutableStateOf<Map<String, HomeApi.BookingDay>>(emptyMap()) }
    // A counter: each increment re-runs the taken-hours effect below.
    val reloadBookings = remember { mutableStateOf(0) }
    val bookingBusy = remember { mutableStateOf(false) }
    val bookingMsg = remember { mutableStateOf<String?>(null) }
    // Holds an ISO date string and an hour. While it is non-null, the confirm dialog is shown.
    val pendingSlotToConfirm = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // While non-null, the payment sheet is open on this URL.
    val checkoutUrl = remember { mutableStateOf<String?>(null) }
    // The slot being paid for; confirmPendingBooking clears pendingSlotToConfirm once the order is made.
    var paySlot by remember { mutableStateOf<Pair<String, Int>?>(null) }
    // An ISO date string. If it doesn't match a listed day, for instance after that day filled up,
    // the first listed day is shown.
    var selectedDay by remember { mutableStateOf<String?>(null) }

    // Runs once per specialist. Settings stay null until this returns, which keeps the spinner up;
    // the price loads after the settings.
    LaunchedEffect(specId) {
        settings.value = HomeApi.specialistSettings(specId)
        price.value = HomeApi.specialistPriceInfo(specId)
    }
    LaunchedEffect(specId, reloadBookings.value) {
        val today = LocalDate.now()
        // The month keys are the "yyyy-MM" prefixes of today and of the window's end. A window
        // that crosses a month end, such as one starting on the 25th, gives two months; otherwise
        // distinct leaves one.
        val months = listOf(today, today.plusDays(BOOKING_DAYS_AHEAD)).map { it.toString().take(7) }.distinct()
        // The per-month maps are merged in order. Their keys are looked up below with
        // LocalDate.toString(), so they must be ISO dates.
        takenDays.value = months.fold(emptyMap()) { acc, m -> acc + HomeApi.bookingDays(specId, m) }
    }

    val s = settings.value
    // Offsets 0 to 13 give fourteen days starting today; the day at offset 14 is fetched but not
    // shown. Days left with no free hours are dropped, so the chips show only days that can be
    // booked.
    val days = if (s == null) emptyList() else (0 until BOOKING_DAYS_AHEAD).map { LocalDate.now().plusDays(it) }
        .map { it to freeHours(s, it, takenDays.value[it.toString()]) }.filter { it.second.isNotEmpty() }

    Column(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(14.dp)).background(ellanexGlassCard)
            .border(1.dp, ellanexGlassBorder, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("احجز جلستك", color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val p = price.value
        // The price line shows only when formatPriceLine gives a non-empty string, with the
        // session length added after it.
        HomeApi.formatPriceLine(p.price, p.currency, p.symbol).takeIf { it.isNotEmpty() }?.let {
            Text("$it · ${p.minutes} دقيقة", color = ellanexAccent, fontSize = 13.sp)
        }
        when {
            // The spinner depends only on settings. Taken hours may still be loading, in which
            // case every hour briefly counts as free.
            s == null -> CircularProgressIndicator(Modifier.height(24.dp), color = ellanexAccent)
            days.isEmpty() -> Text("لا توجد مواعيد متاحة حالياً", color = ellanexTextSecondary, fontSize = 13.sp)
            else -> {
                // The fallback to the first day keeps one day always shown as selected, even
                // before any tap.
                val day = days.firstOrNull { it.first.toString() == selectedDay } ?: days.first()
                // Chips wrap rather than scroll, so the page's list stays the only scrolling container.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The label is the weekday name and then day/month; only the chip equal to the
                    // shown day is active.
                    days.forEach { (d, _) ->
                        SlotChip("${scheduleDayNames[d.dayOfWeek.value % 7]} ${d.dayOfMonth}/${d.monthValue}", d == day.first) { selectedDay = d.toString() }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Hour chips are never shown active: tapping one just opens the confirm dialog
                    // for that date and hour.
                    day.second.forEach { h ->
                        SlotChip("%02d:00".format(h), false) { pendingSlotToConfirm.value = day.first.toString() to h }
                    }
                }
            }
        }
    }

    // While a booking request runs, the dialog can't be dismissed. Dismissing it otherwise clears
    // both the chosen slot and any old error.
    pendingSlotToConfirm.value?.let { slot ->
        AlertDialog(
            onDismissRequest = { if (!bookingBusy.value) { pendingSlotToConfirm.value = null; bookingMsg.value = null } },
            title = { Text("تأكيد الموعد") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The slot's ISO date and its hour padded to two digits.
                    Text("${slot.first} الساعة %02d:00".format(slot.second))
                    bookingMsg.value?.let { Text(it, color = EllanexError, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // Receives the state holders it may change: busy, message, chosen
                            // slot, reload counter, toast and checkout URL. The checks below read
                            // them after it returns.
                            confirmPendingBooking(specId, slot.first, slot.second, onNeedLogin, bookingBusy, bookingMsg,
                                pendingSlotToConfirm, reloadBookings, toastMsg, checkoutUrl)
                            // The slot is kept only when a checkout URL came back, so onPaid knows
                            // which date and hour to ask the server to save.
                            if (checkoutUrl.value != null) paySlot = slot
                            // A refused slot was most likely taken meanwhile: show the hours as they are now.
                            if (bookingMsg.value != null) reloadBookings.value++
                        }
                    },
                    enabled = !bookingBusy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)
                ) { BookingButtonLabel(bookingBusy.value) }
            },
            dismissButton = { SlotConfirmCancelButton(pendingSlotToConfirm, bookingMsg, bookingBusy)() }
        )
    }

    // onClose only closes the sheet. onPaid closes it and puts its result into the toast: null
    // after a card payment, which the server's answer then replaces, or a text after cancelling or
    // sending a receipt, in which case nothing is saved here.
    checkoutUrl.value?.let { url ->
        PaymentSheet(url, specId, onClose = { checkoutUrl.value = null }, onPaid = { result ->
            checkoutUrl.value = null
            toastMsg.value = result
            val slot = paySlot
            if (slot != null && result == null) scope.launch {
                // The gateway's success URL is only the page's word: the server confirms the booking.
                try {
                    // saveBooking returns a success flag and a message; on failure the server's
                    // message is shown as the toast.
                    val (ok, msg) = HomeApi.saveBooking(specId, slot.first, slot.second)
                    toastMsg.value = if (ok) "تم الدفع وتأكيد جلستك بنجاح" else msg
                } catch (e: HomeApi.AuthRequired) { onNeedLogin() }
            }
            reloadBookings.value++
        })
    }
}

/** The payment sheet: a card checkout page in a WebView, or a manual transfer with its receipt. onPaid(null) means paid by card. */
@Composable
private fun PaymentSheet(url: String, specId: String, onClose: () -> Unit, onPaid: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Parsed once per URL; the order id and amount are read from its query string.
    val query = remember(url) { Uri.parse(url) }
    // A URL without order_id gives an empty id, which is passed to the receipt upload as is.
    val orderId = query.getQueryParameter("order_id").orEmpty()
    // The sheet opens on the first PaymentTab entry.
    var tab by remember { mutableStateOf(PaymentTab.entries.first()) }
    var loading by remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val receiptUri = remember { mutableStateOf<Uri?>(null) }
    val contactWhatsapp = remember { mutableStateOf("") }
    val receiptFileName = remember { mutableStateOf<String?>(null) }
    // Once the receipt is sent, the manual tab swaps its form for the confirmation.
    val successDone = remember { mutableStateOf(false) }
    // A cancelled pick returns null and keeps the earlier receipt. The shown name is the URI's
    // last path segment, which may not be the file's real name.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { receiptUri.value = uri; receiptFileName.value = uri.lastPathSegment }
    }

    // Turning off the platform width lets the sheet span the screen less its padding. A back press
    // or outside tap calls onClose, as the close icon does.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(ellanexBg)
                .border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("إتمام الدفع", color = ellanexTextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "إغلاق", tint = ellanexTextSecondary) }
            }
            // Checkout is in Egyptian pounds, as the transfers are.
            Text("المبلغ: ${query.getQueryParameter("amount")?.toDoubleOrNull()?.let { "%.0f".format(it) }.orEmpty()} ج.م", color = ellanexAccent, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every tab takes equal width, and the current one gets the accent tint.
                PaymentTab.entries.forEach { t ->
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                            .background(if (t == tab) ellanexAccent.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
                            .clickable { tab = t }.padding(8.dp),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The card tab has no text of its own: its icon is the label.
                        if (t == PaymentTab.CARD) Icon(Icons.Default.CreditCard, "بطاقة بنكية", tint = Color.White)
                        // Each tab shows its label text after the optional icon.
                        Text(t.label, color = Color.White, fontSize = 12.sp)
                    }
                }
            }
            when (tab) {
                // Switching to the manual tab removes the WebView. Coming back builds a new one,
                // which loads the URL again with a fresh done flag.
                PaymentTab.CARD -> Box(Modifier.fillMaxWidth().height(380.dp), contentAlignment = Alignment.Center) {
                    AndroidView(modifier = Modifier.fillMaxWidth().height(380.dp), factory = { ctx ->
                        WebView(ctx).apply {
                            // Enables JavaScript and DOM storage for the checkout page loaded into
                            // this WebView.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // Success and cancel can both be seen more than once (start, finish, redirect): act once.
                            var done = false
                            // CardWebViewClient reports page loading, which drives the spinner,
                            // and calls back on success or cancel; both paths end in onPaid.
                            webViewClient = CardWebViewClient(
                                onLoadingChanged = { loading = it },
                                onSuccess = { if (!done) { done = true; onPaid(null) } },
                                onDismiss = { if (!done) { done = true; onPaid("تم إلغاء الدفع بالبطاقة") } },
                            )
                            webChromeClient = CardWebChromeClient()
                            loadUrl(url)
                        }
                    })
                    // The spinner is drawn over the WebView while a page is loading.
                    if (loading) CircularProgressIndicator(color = ellanexAccent)
                }
                PaymentTab.MANUAL -> Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The confirmation's button passes a non-null message to onPaid, so
                    // BookingSection shows it without saving the booking itself.
                    if (successDone.value) {
                        Text("تم إرسال الإيصال، وسيتم تأكيد حجزك بعد مراجعة التحويل", color = EllanexSuccess, fontSize = 13.sp)
                        Button(onClick = { onPaid("تم إرسال إيصال الدفع للمراجعة") }, colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                            Text("تم", color = Color.Black)
                        }
                    } else {
                        Text("حوّل المبلغ عبر فودافون كاش أو إنستاباي، ثم أرفق صورة الإيصال.", color = ellanexTextSecondary, fontSize = 12.sp)
                        OutlinedTextField(phone.value, { phone.value = it }, label = { Text("رقم الهاتف المحوَّل منه") }, singleLine = true)
                        OutlinedTextField(contactWhatsapp.value, { contactWhatsapp.value = it }, label = { Text("رقم واتساب للتواصل (اختياري)") }, singleLine = true)
                        // The picker accepts any image type.
                        TextButton(onClick = { pick.launch("image/*") }) {
                            Text(receiptFileName.value?.let { "الإيصال: $it" } ?: "اختيار صورة الإيصال", color = ellanexAccent)
                        }
                        errorMessage.value?.let { Text(it, color = EllanexError, fontSize = 12.sp) }
                        // Needs a picked receipt and a non-blank phone, and stays disabled while a
                        // send runs; the WhatsApp number may be empty.
                        Button(
                            onClick = {
                                scope.launch {
                                    // The phone is trimmed here. The upload receives the state
                                    // holders for its busy flag, error, receipt and success.
                                    sendManualPaymentReceipt(context, orderId, specId, phone.value.trim(), isSubmitting, errorMessage,
                                        receiptUri, contactWhatsapp, receiptFileName, successDone)
                                }
                            },
                            enabled = !isSubmitting.value && receiptUri.value != null && phone.value.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)
                        ) { Text(if (isSubmitting.value) "جارٍ الإرسال..." else "إرسال الإيصال", color = Color.Black) }
                    }
                }
            }
        }
    }
}

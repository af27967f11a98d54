/*
 * Tests booking a session with the specialist whose user id is 2: which days and hours are
 * offered, a free first session confirmed at once, a slot taken after it was shown, card payment
 * played through the sheet's WebView, and a manual transfer with a receipt image. The top-level
 * helpers reset that schedule before each test, make a fresh client and drive the UI. openOmarAs
 * signs in, opens the specialist page by deep link and picks the day two days ahead, and pick then
 * confirms an hour. Outcomes are checked on screen and in the backend's bookings and payments
 * tables.
 */
package com.ellanex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackendServer
import backend.obj
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

// Dr. Omar (id 2) works 10:00-18:00 with a break at 13:00 and no day off; each test starts from that.
internal fun BackendServer.resetOmarSchedule(): Unit = store.tx {
    // Drops any saved previous settings and writes the fixed hours in one transaction; a break is
    // a start-end hour range such as 13-14.
    store.user(2)!!.extra.apply {
        remove("settings_previous")
        put("settings", JSONObject().put("work_start", 10).put("work_end", 18).put("breaks", JSONArray().put("13-14"))
            .put("week_offs", JSONArray()).put("date_offs", JSONArray()))
    }
}

// A client of its own, so no other test's bookings decide whether the first session is free.
internal fun BackendServer.newClient(): String {
    // nanoTime keeps each address new within the run, so addUser never meets an existing account.
    val email = "client-${System.nanoTime()}@example.com"
    store.addUser("Client", email, "", "Passw0rd!", verified = true)
    return email
}

// The day chip's label, as the booking section writes it.
internal fun dayChip(d: LocalDate) = "${scheduleDayNames[d.dayOfWeek.value % 7]} ${d.dayOfMonth}/${d.monthValue}"

internal fun AndroidComposeTestRule<*, *>.deliver(link: String) = runOnUiThread {
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}

internal fun AndroidComposeTestRule<*, *>.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

// The specialist page is a lazy list: a node below the fold is composed once the list scrolls to it.
internal fun AndroidComposeTestRule<*, *>.pageClick(text: String) {
    // performScrollToNode throws until the list has composed a matching item; runCatching turns
    // that into another try until it succeeds or 10 s pass.
    waitUntil(10_000) { runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }
    onNodeWithText(text).performClick()
}

@RunWith(RobolectricTestRunner::class)
class BookingTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    // Two days ahead, so no hour of it has passed.
    private val day = LocalDate.now().plusDays(2)

    @Before fun setUp() = backend.resetOmarSchedule()

    private fun bookings(email: String) = backend.store.tx {
        // Rebuilding each row from its JSON text hands the caller copies that later store changes
        // cannot alter; userByEmail!! fails the test for an unknown email.
        backend.store.table("bookings").filter { it.optInt("client_id") == backend.store.userByEmail(email)!!.id }.map { JSONObject(it.toString()) }
    }

    private fun openOmarAs(email: String, pastSession: Boolean = false) {
        // A past session with Dr. Omar makes the next one paid.
        if (pastSession) backend.store.insert("bookings", obj("client_id" to backend.store.userByEmail(email)!!.id, "specialist_id" to 2,
            "date" to "2026-01-01", "hour" to 10, "status" to "completed", "price" to 300.0))
        rule.signInAs(email)
        rule.deliver("ellanex://specialist/dr-omar")
        rule.pageClick(dayChip(day))
    }

    private fun pick(hour: String) {
        rule.pageClick(hour)
        rule.waitForText("تأكيد الموعد")
        // The same button confirms a free first session at once or, after a past session, leads to
        // the payment step.
        rule.onNodeWithText("تأكيد والانتقال للدفع").performClick()
    }

    private fun hourShown(hour: String) = rule.onAllNodesWithText(hour).fetchSemanticsNodes().isNotEmpty()

    @Test fun seeFreeDaysAndHours() {
        // Booked for user 1, so the new client sees 11:00 as someone else's taken hour.
        backend.store.insert("bookings", obj("client_id" to 1, "specialist_id" to 2, "date" to day.toString(), "hour" to 11, "status" to "confirmed"))
        openOmarAs(backend.newClient())
        // 11:00 is taken, 13:00 is the break, the day ends at 18:00 (the other tests book other hours).
        rule.waitForText("17:00")
        // The hours show from the settings first; the taken ones go once the month's bookings load.
        rule.waitUntil(10_000) { !hourShown("11:00") }
        // 13:00 lies in the 13-14 break and 18:00 is the end hour, so the last slot offered is
        // 17:00.
        assertTrue(!hourShown("13:00") && !hourShown("18:00"))
    }

    @Test fun firstSessionIsBookedAtOnce() {
        val email = backend.newClient()
        openOmarAs(email)
        pick("15:00")
        rule.waitForText("تم تأكيد جلستك المجانية بنجاح!")
        rule.waitUntil(5_000) { !hourShown("15:00") }
        assertEquals("confirmed", bookings(email).single().getString("status"))
    }

    @Test fun slotTakenMeanwhileIsRefused() {
        openOmarAs(backend.newClient())
        rule.waitForText("16:00")
        // Inserted only after the hours are on screen, so the app still offers 16:00 and the
        // refusal comes from the backend on confirm; a pending booking blocks the hour too.
        backend.store.insert("bookings", obj("client_id" to 1, "specialist_id" to 2, "date" to day.toString(), "hour" to 16, "status" to "pending"))
        pick("16:00")
        rule.waitForText("الموعد غير متاح حالياً، اختر موعداً آخر")
        rule.onNodeWithText("إلغاء").performClick()
        rule.waitUntil(5_000) { !hourShown("16:00") }
    }

    // The payment sheet's WebView; Robolectric draws nothing, so the test plays the browser below.
    private fun openCardCheckout(email: String, hour: String): WebView {
        openOmarAs(email, pastSession = true)
        pick(hour)
        rule.waitForText("إتمام الدفع")
        rule.onNodeWithContentDescription("بطاقة بنكية").performClick()
        rule.waitForIdle()
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // Robolectric records the URL the app loaded but fetches nothing; visiting it plays that
        // load to the client.
        visit(web, shadowOf(web).lastLoadedUrl)
        return web
    }

    // What the WebView does with a URL: asks its client, loads the page, follows a redirect.
    private fun visit(web: WebView, url: String) {
        val client = shadowOf(web).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true; override fun isRedirect() = false; override fun hasGesture() = true
            override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (client.shouldOverrideUrlLoading(web, request)) return
        client.onPageStarted(web, url, null)
        val c = URL(url).openConnection() as HttpURLConnection
        // Redirects are followed by hand so each hop passes through shouldOverrideUrlLoading; with
        // automatic following the client would never see the redirect target.
        c.instanceFollowRedirects = false
        if (c.responseCode in 300..399) return visit(web, URL(URL(url), c.getHeaderField("Location")).toString())
        client.onPageFinished(web, url)
    }

    // A tap on the checkout page's link (pay or cancel).
    private fun tap(web: WebView, id: String) = visit(web, backend.url + Regex("id=\"$id\" href=\"([^\"]+)\"")
        .find(URL(shadowOf(web).lastLoadedUrl).readText())!!.groupValues[1].replace("&amp;", "&"))

    @Test fun payByCard() {
        val email = backend.newClient()
        val web = openCardCheckout(email, "10:00")
        tap(web, "pay")
        rule.waitForText("تم الدفع وتأكيد جلستك بنجاح")
        // last() is the new booking, since the past session openOmarAs inserted comes first.
        assertEquals("confirmed", bookings(email).last().getString("status"))
    }

    @Test fun cancelledCardPaymentFreesTheSlot() {
        val email = backend.newClient()
        val web = openCardCheckout(email, "12:00")
        tap(web, "cancel")
        rule.waitForText("تم إلغاء الدفع بالبطاقة")
        assertEquals("cancelled", bookings(email).last().getString("status"))
        rule.waitUntil(5_000) { hourShown("12:00") }
    }

    @Test fun payByManualTransfer() {
        val email = backend.newClient()
        openOmarAs(email, pastSession = true)
        pick("14:00")
        rule.waitForText("اختيار صورة الإيصال")
        rule.onNodeWithText("رقم الهاتف المحوَّل منه").performTextInput("+201000000077")
        rule.click("اختيار صورة الإيصال")
        // The system picker answers with a receipt image.
        val receipt = File.createTempFile("receipt", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The app launched the picker for a result; its intent is answered with RESULT_OK and a
        // file URI pointing at the receipt.
        val picker = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt))) }
        rule.waitForText("الإيصال: ", substring = true)
        rule.click("إرسال الإيصال")
        rule.waitForText("تم إرسال الإيصال، وسيتم تأكيد حجزك بعد مراجعة التحويل")
        val order = bookings(email).last().getString("order_id")
        val p = backend.store.tx { backend.store.table("payments").single { it.optString("order_id") == order } }
        // A transfer leaves the payment under review rather than confirmed, and a stored size of
        // 64 shows the whole file was uploaded.
        assertEquals(listOf("manual", "under_review", 64), listOf(p.getString("method"), p.getString("status"), p.getInt("receipt_size")))
    }
}

/*
 * Checks the specialist schedule settings, and the two dashboards, by acting as specialist 2 and
 * then looking at the page as a client would. Before each test the backend resets that
 * specialist's schedule, so changes do not carry over. A test opens the schedule dialog from the
 * gear menu on the specialist's own page, edits it, and saves. It then checks the stored settings
 * JSON, signs in as a new client, and checks which day chips and hours are offered. The dashboard
 * tests seed bookings and payments in the store and open the dashboard by deep link.
 */
package com.ellanex.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import backend.obj
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    /**
     * Fixed when the test object is built. Every day offset below is counted from it.
     */
    private val today = LocalDate.now()

    /**
     * Each test changes user 2's schedule, so it is reset first.
     */
    @Before fun setUp() = backend.resetOmarSchedule()

    /**
     * Copied through toString inside the tx, so the assertions read a snapshot rather than the
     * store's live object.
     */
    private fun settings() = backend.store.tx { JSONObject(backend.store.user(2)!!.extra.getJSONObject("settings").toString()) }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // An empty field of the dialog, counted from the top (the new date off is the first).
    private fun emptyField(i: Int) = rule.onAllNodes(hasSetTextAction() and hasText(""))[i].performScrollTo()

    // The gear menu on one's own page.
    private fun openOwnGear() {
        rule.signInAs("omar@example.com")
        // The specialist opens their own page by deep link. The gear is shown there.
        rule.deliver("ellanex://specialist/dr-omar")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("الإعدادات").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("الإعدادات").performClick()
    }

    private fun openScheduleDialog() {
        openOwnGear()
        rule.onNodeWithText("إعدادات الجدول").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("إعدادات الجدول") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The saved work-end hour shows only once the dialog's settings have loaded.
        rule.waitForText("18:00", timeoutMs = 30_000)
    }

    private fun save() {
        rule.onNodeWithText("حفظ الإعدادات").performClick()
        // Saving is done when neither the save label nor the saving label is shown.
        rule.waitUntil(5_000) { !shown("حفظ الإعدادات") && !shown("جارٍ الحفظ...") }
    }

    // What a client sees on Dr. Omar's page.
    private fun openAsClient(day: LocalDate) {
        // A fresh client, so no earlier booking of a test affects which hours are free.
        rule.signInAs(backend.newClient())
        rule.deliver("ellanex://specialist/dr-omar")
        // Retries until the day's chip exists in the page's scrollable list and can be scrolled
        // to.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(dayChip(day))) }.isSuccess }
    }

    @Test fun editScheduleFromOwnPage() {
        val weekOff = today.plusDays(2)
        val dateOff = today.plusDays(3)
        openScheduleDialog()
        // Changes the work end from 18:00 to 16:00.
        rule.onNode(hasSetTextAction() and hasText("18:00")).performTextReplacement("16:00")
        rule.click("+ إضافة فترة راحة")
        // DayOfWeek numbers Monday as 1 through Sunday as 7. The % 7 maps Sunday to 0 and leaves
        // the others, which gives the index into scheduleDayNames and the value stored in
        // week_offs. The chip is matched by the name's first three characters.
        rule.click(scheduleDayNames[weekOff.dayOfWeek.value % 7].take(3))
        emptyField(0).performTextInput(dateOff.toString())
        rule.click("+ إضافة يوم")
        rule.click("نفس جنسي فقط")
        rule.click("تحديد موقعي الحالي تلقائياً")
        // The one toggleable node turns on offline booking, stored as 1.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        emptyField(1).performTextInput("القاهرة، شارع التحرير 10")
        save()
        val s = settings()
        // The breaks keep the reset schedule's entry and add the new break's default span. The
        // latitude is the value that locating sets.
        assertEquals(listOf(16, "[\"13-14\",\"17:00 - 18:00\"]", "[${weekOff.dayOfWeek.value % 7}]", "[\"$dateOff\"]", "same", 1, "القاهرة، شارع التحرير 10", "30.0444"),
            listOf(s.getInt("work_end"), s.getJSONArray("breaks").toString(), s.getJSONArray("week_offs").toString(), s.getJSONArray("date_offs").toString(),
                s.getString("gender_pref"), s.getInt("offline_booking_enabled"), s.getString("clinic_address"), s.getString("clinic_lat")))
        // The slots follow: neither day off is offered, and the last hour is 15:00.
        val open = today.plusDays(4)
        openAsClient(open)
        // A date off drops out once the page's bookings answer: its closed hours come as taken.
        rule.waitUntil(10_000) { !shown(dayChip(weekOff)) && !shown(dayChip(dateOff)) }
        rule.pageClick(dayChip(open))
        rule.waitForText("15:00")
        // With work ending at 16, the last slot offered starts at 15:00.
        assertTrue(!shown("16:00") && !shown("17:00"))
    }

    @Test fun blockedSpanAppliedFromADate() {
        val from = today.plusDays(5)
        openScheduleDialog()
        rule.click("ابتداءً من تاريخ")
        emptyField(1).performTextInput(from.toString())
        rule.click("أسبوع")
        rule.click("إغلاق الفترة المحددة")
        // Choosing a week closes a span of 7 days.
        rule.waitForText("فترة مغلقة: 7 يوم")
        save()
        assertEquals(from.toString(), settings().getString("apply_from"))
        // A week from that date is closed; the days around it stay open.
        openAsClient(today.plusDays(4))
        // Days 5 to 11 inclusive make the 7 closed days that start at the apply-from date.
        rule.waitUntil(10_000) { (5L..11L).none { shown(dayChip(today.plusDays(it))) } }
        // Day 12 is just past the span and is offered again.
        assertTrue(shown(dayChip(today.plusDays(12))))
    }

    @Test fun specialistDashboard() {
        val day = today.plusDays(1).toString()
        backend.store.insert("bookings", obj("client_id" to 1, "specialist_id" to 2, "date" to day, "hour" to 11, "status" to "confirmed", "session_type" to "video"))
        val pay = backend.store.insert("payments", obj("order_id" to "ORD-dash", "user_id" to 1, "specialist_id" to 2, "amount" to 450.0,
            "method" to "card", "status" to "completed", "created_at" to "2026-12-01 10:00:00"))
        // Sums every completed payment of specialist 2, not only the one added here. So the figure
        // also covers payments left by the seed or by other tests. It is shown with no decimals,
        // for example 450.0 alone shows as 450.
        val revenue = backend.store.tx { backend.store.table("payments").filter { it.optInt("specialist_id") == 2 && it.optString("status") == "completed" }.sumOf { it.optDouble("amount") } }
        openOwnGear()
        rule.onNodeWithText("لوحة التحكم").performClick()
        rule.waitForText("%.0f ج.م".format(revenue))
        rule.click("الجلسات")
        // The row reads the date, the hour padded as 11:00, and the session type.
        rule.waitForText("$day · 11:00 · video")
        rule.click("المعاملات")
        rule.waitForText("دفع بالبطاقة #${pay.getInt("id")}")
    }

    // A specialist with no sessions and no payments sees none: no sample rows stand in for them.
    @Test fun anEmptyDashboardShowsNoSampleData() {
        val email = backend.newClient()
        // The client's role is changed to specialist in the store, so the dashboard has no
        // sessions or payments to show.
        val handle = backend.store.tx { backend.store.users.first { it.email == email }.apply { role = "specialist" }.handle }
        rule.signInAs(email)
        rule.deliver("ellanex://dashboard/$handle")
        rule.waitForText("0 ج.م")
        rule.click("الجلسات")
        rule.waitForText("جلسات اليوم")
        assertTrue(listOf("يوسف حسن", "ليلى فؤاد", "طارق سامي").none { shown(it) })
        rule.click("المعاملات")
        // The sessions header going away shows the transactions tab has replaced it.
        rule.waitUntil(5_000) { !shown("جلسات اليوم") }
        // No transaction row text holds this marker.
        assertTrue(rule.onAllNodesWithText("#t", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun traineeDashboard() {
        rule.signInAs("nour@example.com")
        rule.deliver("ellanex://dashboard/nour-trainee?role=trainee")
        rule.waitForText("لوحة المتدرب")
        rule.click("التدريب")
        // Each expected training figure and entry is waited for in turn.
        listOf("5 / 100 ساعة", "Dr. Omar", "جلسات إشراف فردي", "قلق اجتماعي لدى طالب جامعي").forEach { rule.waitForText(it) }
    }
}

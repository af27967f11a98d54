package com.ellanex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val backend = TestBackend.server

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    // The profile opens from the home top bar's avatar.
    private fun openProfile() {
        rule.signInAs("sara@example.com")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(AVATAR).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(AVATAR).onFirst().performClick()
        rule.waitForText("@sara")
    }

    // The profile's own list (not the chip rows inside it).
    private fun list() = rule.onNode(hasScrollToNodeAction() and !hasAnyAncestor(hasScrollToNodeAction()))

    // Waits until the list has loaded a node with the text, then scrolls it into view.
    private fun scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(10_000) {
            try { list().performScrollToNode(hasText(text, substring)); true } catch (e: AssertionError) { false }
        }
        return rule.onNodeWithText(text, substring)
    }

    private fun tab(label: String) = scrollTo(label, substring = true).performClick()

    private fun lastStarted(): Intent = shadowOf(rule.activity).nextStartedActivity

    // Answers the image picker with a small PNG file.
    private fun pickImage() {
        rule.waitForIdle()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File.createTempFile("pick", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    private fun addBooking(date: LocalDate, hour: Int, status: String = "confirmed") =
        backend.store.insert("bookings", JSONObject().put("client_id", 1).put("specialist_id", 2).put("date", date.toString())
            .put("hour", hour).put("status", status).put("price", 300).put("session_type", "video"))

    @Test fun seeOnesProfileAndContactInfoAndChangeTheCoverAndAvatar() {
        openProfile()
        rule.onNodeWithText("البريد").performClick()
        rule.waitForText("sara@example.com")
        rule.onNodeWithText("إرسال رسالة").performClick()
        assertEquals("mailto:sara@example.com", lastStarted().data.toString())
        rule.onNodeWithText("واتساب").performClick()
        rule.waitForText("+201000000001")
        rule.onNodeWithText("فتح محادثة واتساب").performClick()
        assertEquals("https://wa.me/201000000001", lastStarted().data.toString())

        rule.onNodeWithText("تغيير الغلاف").performClick()
        pickImage()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("صورة الغلاف").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("تغيير الصورة الشخصية").performClick()
        pickImage()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Sara Client").fetchSemanticsNodes().isNotEmpty() }
        // Both pictures are served back by the backend.
        val sara = backend.store.user(1)!!
        assertTrue(sara.avatar.startsWith(backend.url) && sara.extra.getString("cover_photo").startsWith(backend.url))
    }

    @Test fun postsTabLikesSharesAndZoomsOnesPosts() {
        openProfile()
        scrollTo(POST, substring = true)
        // Each post card is one node; its buttons are told apart by the post they sit in.
        fun button(description: String) = hasContentDescription(description) and hasAnyAncestor(hasText(POST, substring = true))
        rule.onNode(button("إعجاب")).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(button("إلغاء الإعجاب")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(backend.store.tx { backend.store.table("post_likes").any { it.optInt("post_id") == 102 && it.optInt("user_id") == 1 } })
        rule.onNode(button("مشاركة")).performClick()
        val chooser = lastStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(POST))
        rule.onNodeWithContentDescription("تكبير الصورة").performClick()
        rule.waitForText("صورة المنشور")
    }

    @Test fun plansTabAddsOpensCompletesAndDeletesANote() {
        openProfile()
        tab("النقاط والخطط")
        scrollTo("+ إضافة خطة").performClick()
        rule.waitForText("حفظ")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("مراجعة الأسبوع")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("كل جمعة مساءً")
        rule.onNodeWithText("حفظ").performClick()
        scrollTo("مراجعة الأسبوع").performClick()
        rule.waitForText("كل جمعة مساءً")
        rule.onNodeWithText("تحديد كمكتملة").performClick()
        fun note() = backend.store.tx { backend.store.table("personal_notes").firstOrNull { it.optString("title") == "مراجعة الأسبوع" } }
        rule.waitUntil(10_000) { note()?.optString("status") == "completed" }
        scrollTo("مراجعة الأسبوع").performClick()
        rule.onNodeWithText("حذف").performClick()
        rule.waitUntil(10_000) { note() == null && !has("مراجعة الأسبوع") }
    }

    // A tall screen, so every note of the lazy list is composed and can be checked for.
    @Config(qualifiers = "h1200dp")
    @Test fun plansTabSearchesAndFiltersNotesByTypePriorityAndStatus() {
        openProfile()
        tab("النقاط والخطط")
        val sleep = "خطة النوم المنتظم"; val idea = "فكرة دفتر الامتنان"; val stress = "مشكلة التوتر قبل الاجتماعات"
        fun shown(vararg titles: String) = rule.waitUntil(10_000) { listOf(sleep, idea, stress).all { has(it) == (it in titles) } }
        shown(sleep, idea, stress)
        rule.onNodeWithText("أفكار").performClick()
        shown(idea)
        rule.onNodeWithText("الكل").performClick()
        val chips = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("الكل")) and hasAnyAncestor(hasScrollToNodeAction()))
        chips.performScrollToNode(hasText("عالية الأهمية"))
        rule.onNodeWithText("عالية الأهمية").performClick()
        shown(sleep)
        rule.onNodeWithText("عالية الأهمية").performClick()
        chips.performScrollToNode(hasText("المكتملة"))
        rule.onNodeWithText("المكتملة").performClick()
        shown(stress)
        rule.onNodeWithText("المكتملة").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("الامتنان")
        shown(idea)
        rule.onNodeWithContentDescription("مسح البحث").performClick()
        shown(sleep, idea, stress)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("لا شيء يطابق")
        rule.waitForText("لا توجد نتائج مطابقة لبحثك")
    }

    @Test fun sessionsTabListsOnesBookingsAndOpensOne() {
        openProfile()
        tab("الجلسات")
        scrollTo("2026-11-20", substring = true).performClick()
        rule.waitForText("تفاصيل الحجز")
        rule.onNodeWithText("الحالة: مكتملة").assertExists()
    }

    @Test fun bookingDetailsCancelsABookingWhichLeavesTheList() {
        val date = LocalDate.now().plusDays(10)
        val b = addBooking(date, 15)
        openProfile()
        tab("الجلسات")
        scrollTo("$date", substring = true).performClick()
        rule.waitForText("إلغاء الحجز")
        rule.onNodeWithText("إلغاء الحجز").performClick()
        rule.waitForText("تم إلغاء الحجز بنجاح")
        assertEquals("cancelled", backend.store.tx { b.optString("status") })
        rule.onNodeWithContentDescription("رجوع").performClick()
        tab("الجلسات")
        scrollTo("2026-11-20", substring = true)
        assertTrue(!has("$date", substring = true))
    }

    @Test fun bookingDetailsShowsTheServersRefusalToCancelWithin24Hours() {
        val now = LocalDateTime.now()
        val date = now.toLocalDate().plusDays(1)
        val b = addBooking(date, now.hour)
        openProfile()
        tab("الجلسات")
        scrollTo("$date", substring = true).performClick()
        rule.waitForText("إلغاء الحجز")
        rule.onNodeWithText("إلغاء الحجز").performClick()
        rule.waitForText("لا يمكن إلغاء الحجز قبل أقل من 24 ساعة من موعده")
        assertEquals("confirmed", backend.store.tx { b.optString("status") })
    }

    @Test fun bookingDetailsRatesAFinishedSession() {
        openProfile()
        tab("الجلسات")
        scrollTo("2026-11-20", substring = true).performClick()
        rule.waitForText("قيّم الجلسة")
        rule.onNodeWithContentDescription("4 نجوم").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("جلسة مفيدة جدًا")
        rule.onNodeWithText("إرسال التقييم").performScrollTo().performClick()
        rule.waitForText("شكراً لتقييمك")
        val review = backend.store.tx { backend.store.table("reviews").first { it.optInt("booking_id") == 101 } }
        assertEquals(4, review.optInt("stars"))
        assertEquals("جلسة مفيدة جدًا", review.optString("comment"))
    }

    @Test fun bookingDetailsJoinsTheSessionsCall() {
        openProfile()
        tab("الجلسات")
        scrollTo("2027-03-10", substring = true).performClick()
        rule.waitForText("الانضمام إلى الجلسة")
        rule.onNodeWithText("الانضمام إلى الجلسة").performClick()
        rule.waitUntil(10_000) { !has("تفاصيل الحجز") }
    }

    @Test fun profileLeadsOnToChatsAndAccountSettings() {
        openProfile()
        rule.onNodeWithText("المحادثات").performClick()
        // The chat list's header carries the same word as the button that led there.
        rule.waitUntil(10_000) { !has("إعدادات الحساب") && has("المحادثات") }
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("@sara")
        rule.onNodeWithText("إعدادات الحساب").performClick()
        rule.waitForText("حفظ التعديلات")
    }

    // A specialist's avatar opens their specialist page; its account settings lead back to the profile.
    @Test fun aSpecialistsProfileLeadsOnToTheirSpecialistPage() {
        rule.signInAs("omar@example.com")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(AVATAR).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(AVATAR).onFirst().performClick()
        rule.waitForText("تعديل الحساب")
        rule.onNodeWithText("تعديل الحساب").performClick()
        rule.waitForText("حفظ التعديلات")
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("@dr-omar")
        rule.onNodeWithText("صفحتي كأخصائي").performClick()
        rule.waitForText("تعديل الحساب")
    }

    @Test fun aGuestTappingTheAvatarIsSentToSignIn() {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(AVATAR).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(AVATAR).onFirst().performClick()
        rule.waitForText("نسيت كلمة المرور؟")
    }

    private companion object {
        const val AVATAR = "الملف الشخصي"
        const val POST = "صورة من جلسة التأمل في الحديقة"
    }
}

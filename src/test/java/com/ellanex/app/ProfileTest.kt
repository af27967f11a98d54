/*
 * Drives the profile screen and the screens it leads to: contact actions, cover and avatar changes
 * through a faked image picker, the posts, plans and sessions tabs, booking details, and
 * navigation for specialists and guests. Tests sign in through the shared rule, open the profile
 * from the home avatar, and wait for the handle before acting. Results are checked in the UI and
 * in the backend store. Intents the app starts are read from the shadow activity, one per call.
 * Two helpers are top-level extensions on the compose rule, so they can be used outside this
 * class.
 */
package com.ellanex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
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

/**
 * Taps the home top bar's avatar, the way to one's profile (or, for a guest, to sign-in). Until home
 * has loaded the signed-in user the avatar is the guest's ("زائر"), so a user waits for their own.
 */
fun AndroidComposeTestRule<*, *>.tapHomeAvatar(guest: Boolean = false) {
    // For a signed-in user, drops any avatar node whose text still holds a letter of the guest
    // placeholder. This makes the wait last until the user's own avatar is shown.
    val avatar = hasContentDescription("الملف الشخصي").let { if (guest) it else it and !hasText("ز", substring = true) }
    waitUntil(10_000) { onAllNodes(avatar).fetchSemanticsNodes().isNotEmpty() }
    // onFirst because more than one node may match the avatar description.
    onAllNodes(avatar).onFirst().performClick()
}

/**
 * Answers at once without waiting. Callers put it inside waitUntil when the UI may not have caught
 * up.
 */
fun AndroidComposeTestRule<*, *>.showsText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    // The handle only shows on the profile, so waiting for it means the profile has loaded.
    private fun openProfile(login: String = "sara@example.com", handle: String = "@sara") {
        rule.signInAs(login)
        rule.tapHomeAvatar()
        rule.waitForText(handle)
    }

    // Waits until the profile's own list (not a chip row in it) has the text, and scrolls to it.
    private fun scrollTo(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).also {
        // Chip rows are scrollable too. Excluding nodes with a scrollable ancestor picks the
        // outermost list.
        val list = rule.onNode(hasScrollToNodeAction() and !hasAnyAncestor(hasScrollToNodeAction()))
        // performScrollToNode throws while no item has the text yet. runCatching turns that into a
        // retry until the 10 s timeout.
        rule.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText(text, substring)) }.isSuccess }
    }

    private fun openBooking(date: String) {
        openProfile()
        // Both the tab and the booking row are matched as substrings of longer labels.
        scrollTo("الجلسات", substring = true).performClick()
        scrollTo(date, substring = true).performClick()
        rule.waitForText("تفاصيل الحجز")
    }

    // Each call takes the next recorded started activity. It is null when none is left, so a later
    // call does not see the same intent again.
    private fun lastStarted(): Intent = shadowOf(rule.activity).nextStartedActivity

    // Answers the image picker with a small PNG file.
    private fun pickImage() {
        // Lets the click finish so that the picker launch has been recorded before it is taken.
        rule.waitForIdle()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // An 8 by 8 RGB image written as PNG to a temp file, enough for the app to read back.
        val file = File.createTempFile("pick", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        // Returned on the UI thread, as RESULT_OK with the file's Uri as data, answering the exact
        // intent that was sent.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    private fun waitForDescription(d: String) = rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }

    // Sara's booking at that date and hour; cancelling it shows the server's answer.
    private fun cancelBooking(date: LocalDate, hour: Int, answer: String): JSONObject {
        // Adds a confirmed booking for client 1 with specialist 2, at the given date and hour. It
        // is returned so the test can read its status afterwards.
        val b = backend.store.insert("bookings", JSONObject().put("client_id", 1).put("specialist_id", 2).put("date", "$date")
            .put("hour", hour).put("status", "confirmed").put("price", 300).put("session_type", "video"))
        // By its hour too: other tests book Sara on the same day.
        openBooking("$date • ${"%02d".format(hour)}:00")
        rule.onNodeWithText("إلغاء الحجز").performClick()
        rule.waitForText(answer)
        return b
    }

    @Test fun seeOnesProfileAndContactInfoAndChangeTheCoverAndAvatar() {
        openProfile()
        rule.onNodeWithText("البريد").performClick()
        rule.onNodeWithText("إرسال رسالة").performClick()
        assertEquals("mailto:sara@example.com", lastStarted().data.toString())
        rule.onNodeWithText("تغيير الغلاف").performClick()
        pickImage()
        // The cover's description appears once the picked image is in place.
        waitForDescription("صورة الغلاف")
        rule.onNodeWithContentDescription("تغيير الصورة الشخصية").performClick()
        pickImage()
        waitForDescription("Sara Client")
        // Both pictures are served back by the backend.
        val sara = backend.store.user(1)!!
        // Both the avatar and the cover_photo field must start with the backend's URL.
        assertTrue(sara.avatar.startsWith(backend.url) && sara.extra.getString("cover_photo").startsWith(backend.url))
    }

    @Test fun postsTabLikesSharesAndZoomsOnesPosts() {
        // The feed's tests may have liked it already.
        backend.store.tx { backend.store.table("post_likes").removeAll { it.optInt("post_id") == 102 && it.optInt("user_id") == 1 } }
        openProfile()
        scrollTo(POST)
        // Each post card is one node; its buttons are told apart by the post they sit in.
        fun button(description: String) = hasContentDescription(description) and hasAnyAncestor(hasText(POST, substring = true))
        rule.onNode(button("إعجاب")).performClick()
        // Once liked, the button's description changes to the unlike one.
        rule.waitUntil(10_000) { rule.onAllNodes(button("إلغاء الإعجاب")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(backend.store.tx { backend.store.table("post_likes").any { it.optInt("post_id") == 102 && it.optInt("user_id") == 1 } })
        rule.onNode(button("مشاركة")).performClick()
        val chooser = lastStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text must start with the post text.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(POST))
        rule.onNodeWithContentDescription("تكبير الصورة").performClick()
        rule.waitForText("صورة المنشور")
    }

    @Test fun plansTabAddsOpensCompletesAndDeletesANote() {
        openProfile()
        scrollTo("النقاط والخطط", substring = true).performClick()
        scrollTo("+ إضافة خطة").performClick()
        // Index 0 is the search field, which the filter test types into. Indices 1 and 2 are the
        // new plan's two fields.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("مراجعة الأسبوع")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("كل جمعة مساءً")
        rule.onNodeWithText("حفظ").performClick()
        scrollTo("مراجعة الأسبوع").performClick()
        rule.waitForText("كل جمعة مساءً")
        rule.onNodeWithText("تحديد كمكتملة").performClick()
        fun note() = backend.store.tx { backend.store.table("personal_notes").firstOrNull { it.optString("title") == "مراجعة الأسبوع" } }
        // The store is updated after the tap, so its status is polled.
        rule.waitUntil(10_000) { note()?.optString("status") == "completed" }
        scrollTo("مراجعة الأسبوع").performClick()
        rule.onNodeWithText("حذف").performClick()
        // Both the row in the store and the text on screen must be gone.
        rule.waitUntil(10_000) { note() == null && !rule.showsText("مراجعة الأسبوع") }
    }

    // A tall screen, so every note of the lazy list is composed and can be checked for.
    @Config(qualifiers = "h1200dp")
    @Test fun plansTabSearchesAndFiltersNotesByTypePriorityAndStatus() {
        openProfile()
        scrollTo("النقاط والخطط", substring = true).performClick()
        val notes = listOf("خطة النوم المنتظم", "فكرة دفتر الامتنان", "مشكلة التوتر قبل الاجتماعات")
        // Passes only when every note is shown exactly if its index is listed. For example,
        // shown(1) also requires notes 0 and 2 to be hidden.
        fun shown(vararg i: Int) = rule.waitUntil(10_000) { notes.indices.all { rule.showsText(notes[it]) == (it in i) } }
        // The chip row is the scrollable node that holds the all chip and sits inside another
        // scrollable list.
        val chips = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("الكل")) and hasAnyAncestor(hasScrollToNodeAction()))
        // Scrolls the row until the chip is composed, then clicks it.
        fun chip(label: String) { chips.performScrollToNode(hasText(label)); rule.onNodeWithText(label).performClick() }
        shown(0, 1, 2)
        chip("أفكار"); shown(1)
        // Resetting the type filter first, so that only the priority filter is in force.
        chip("الكل"); chip("عالية الأهمية"); shown(0)
        // Tapping the priority chip again clears it, so only the completed filter narrows the list
        // to note 2.
        chip("عالية الأهمية"); chip("المكتملة"); shown(2)
        chip("المكتملة")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("الامتنان")
        shown(1)
        // Clearing the search brings all three notes back.
        rule.onNodeWithContentDescription("مسح البحث").performClick()
        shown(0, 1, 2)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("لا شيء يطابق")
        rule.waitForText("لا توجد نتائج مطابقة لبحثك")
    }

    @Test fun sessionsTabOpensABookingWhoseCallIsJoined() {
        openBooking("2027-03-10")
        rule.onNodeWithText("الحالة: مؤكدة").assertExists()
        rule.onNodeWithText("الانضمام إلى الجلسة").performClick()
        // Joining leaves the booking details screen.
        rule.waitUntil(10_000) { !rule.showsText("تفاصيل الحجز") }
    }

    @Test fun bookingDetailsCancelsABookingWhichLeavesTheList() {
        // Ten days ahead is well beyond the 24-hour limit, so the server accepts the cancellation.
        val date = LocalDate.now().plusDays(10)
        val b = cancelBooking(date, 15, "تم إلغاء الحجز بنجاح")
        // Reads the object that insert returned, which must show the server's change.
        assertEquals("cancelled", backend.store.tx { b.optString("status") })
        rule.onNodeWithContentDescription("رجوع").performClick()
        scrollTo("الجلسات", substring = true).performClick()
        // Scrolling to a booking that stays listed proves the list has loaded. Otherwise the
        // absence check below could pass on an empty list.
        scrollTo("2026-11-20", substring = true)
        assertTrue(!rule.showsText("$date", substring = true))
    }

    @Test fun bookingDetailsShowsTheServersRefusalToCancelWithin24Hours() {
        val now = LocalDateTime.now()
        // Tomorrow at the start of the current hour is less than 24 hours away, unless the clock
        // is exactly on the hour. So the server refuses.
        val b = cancelBooking(now.toLocalDate().plusDays(1), now.hour, "لا يمكن إلغاء الحجز قبل أقل من 24 ساعة من موعده")
        assertEquals("confirmed", backend.store.tx { b.optString("status") })
    }

    @Test fun bookingDetailsRatesAFinishedSession() {
        openBooking("2026-11-20")
        rule.onNodeWithContentDescription("4 نجوم").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("جلسة مفيدة جدًا")
        rule.onNodeWithText("إرسال التقييم").performScrollTo().performClick()
        rule.waitForText("شكراً لتقييمك")
        // Booking 101 is the booking opened above, and its review must hold the stars and comment
        // entered.
        val review = backend.store.tx { backend.store.table("reviews").first { it.optInt("booking_id") == 101 } }
        assertEquals(4, review.optInt("stars"))
        assertEquals("جلسة مفيدة جدًا", review.optString("comment"))
    }

    @Test fun profileLeadsOnToChatsAndAccountSettings() {
        openProfile()
        rule.onNodeWithText("المحادثات").performClick()
        // The chat list's header carries the same word as the button that led there.
        rule.waitUntil(10_000) { !rule.showsText("إعدادات الحساب") && rule.showsText("المحادثات") }
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("@sara")
        // Back on the profile, the account settings entry opens the edit form.
        rule.onNodeWithText("إعدادات الحساب").performClick()
        rule.waitForText("حفظ التعديلات")
    }

    // A specialist's avatar opens their specialist page; its account settings lead back to the profile.
    @Test fun aSpecialistsProfileLeadsOnToTheirSpecialistPage() {
        rule.signInAs("omar@example.com")
        rule.tapHomeAvatar()
        // A specialist's avatar opens the specialist page, so this waits for its edit-account
        // button rather than a handle.
        rule.waitForText("تعديل الحساب")
        rule.onNodeWithText("تعديل الحساب").performClick()
        rule.waitForText("حفظ التعديلات")
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("@dr-omar")
        rule.onNodeWithText("صفحتي كأخصائي").performClick()
        rule.waitForText("تعديل الحساب")
    }

    @Test fun aGuestTappingTheAvatarIsSentToSignIn() {
        rule.tapHomeAvatar(guest = true)
        // A guest is taken to the sign-in screen, told apart by its forgot-password link.
        rule.waitForText("نسيت كلمة المرور؟")
    }

    private companion object {
        const val POST = "صورة من جلسة التأمل في الحديقة"
    }
}

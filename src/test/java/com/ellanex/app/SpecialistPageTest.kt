/*
 * Robolectric UI tests for the specialist page, checked against rows in the shared in-process
 * backend store. Each test opens the page by posting a VIEW deep link into the running activity,
 * then waits for it to settle. Helpers scroll the page's lazy list before they tap, because nodes
 * below the fold are not composed until the list reaches them. The store persists between tests,
 * so some tests clear rows first, or read expected counts live, instead of using fixed values.
 */
package com.ellanex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpecialistPageTest {
    /**
     * This field is initialised before the rule. Starting the lazy server here sets the base-URL
     * property before the rule launches the activity.
     */
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    private fun open(handle: String) {
        // callActivityOnNewIntent must run on the main thread, so the intent is delivered inside
        // runOnUiThread.
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("ellanex://specialist/$handle")))
        }
        // The wait ends on either the name or the not-found text, so one helper serves both known
        // and unknown handles. After 10 seconds with neither shown, waitUntil throws.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText(OMAR).fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodesWithText(NOT_FOUND).fetchSemanticsNodes().isNotEmpty()
        }
    }

    // The page is a lazy list: a node below the fold is composed once the list scrolls to it
    // (and once its section has loaded).
    private fun scrollTo(text: String) =
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * onNodeWithText needs exactly one matching node. The scroll runs first so that the node is
     * composed.
     */
    private fun click(text: String) {
        scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }

    /**
     * This waits until no node carries the description. It confirms that a viewer has closed or
     * that the page has been left.
     */
    private fun gone(description: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty() }

    /**
     * The count is read inside a store transaction, so expected labels match whatever follows
     * already exist.
     */
    private fun omarFollowers() = backend.store.tx { backend.store.table("follows").count { it.optInt("specialist_id") == 2 } }

    @Test fun openSpecialistByLinkAndZoom() {
        rule.signInAs("sara@example.com")
        open("dr-omar")
        // The expected rating comes from the stored reviews, not from a constant.
        val stars = backend.store.tx { backend.store.table("reviews").filter { it.optInt("specialist_id") == 2 }.map { it.optInt("stars") } }
        rule.onNodeWithText("أخصائي نفسي إكلينيكي").assertExists()
        rule.onNodeWithContentDescription("موثّق").assertExists()
        rule.waitForText("المستوى 3 · $20 ≈ 1000 ج.م")
        rule.onNodeWithText("القلق").assertExists()
        // Stars of 5 and 4 give an average of 4.5 and a count of 2, so the text "4.5 (2)" is
        // expected.
        rule.waitForText("%.1f (%d)".format(stars.average(), stars.size))
        // The leading space lets this match the follower label whatever the number is.
        rule.onNodeWithText(" متابع", substring = true).assertExists()
        rule.onNodeWithContentDescription("الصورة الشخصية").performClick()
        rule.onNodeWithContentDescription("إغلاق").performClick()
        // Waiting for the first viewer to close ensures the later close button belongs to the
        // cover's viewer.
        gone("إغلاق")
        rule.onNodeWithContentDescription("صورة الغلاف").performClick()
        rule.onNodeWithContentDescription("إغلاق").assertExists()
    }

    @Test fun followAndUnfollow() {
        // Deleting any existing follow row makes the button start as the follow action, so reruns
        // on the shared store behave the same.
        backend.store.tx { backend.store.table("follows").removeAll { it.optInt("follower_id") == 1 && it.optInt("specialist_id") == 2 } }
        rule.signInAs("sara@example.com")
        open("dr-omar")
        click("متابعة")
        rule.waitForText("إلغاء المتابعة")
        // The count is read after the follow has shown, so it includes the new row.
        rule.onNodeWithText("${omarFollowers()} متابع").assertExists()
        assertTrue(backend.store.tx { backend.store.table("follows").any { it.optInt("follower_id") == 1 && it.optInt("specialist_id") == 2 } })
        click("إلغاء المتابعة")
        // The unfollow label must disappear before the count is compared, so the label reflects
        // the server's answer.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("إلغاء المتابعة").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("${omarFollowers()} متابع").assertExists()
    }

    @Test fun guestFollowGoesToSignIn() {
        // No sign-in happens here, so following must lead to the sign-in screen.
        open("dr-omar")
        click("متابعة")
        rule.waitForText("تسجيل الدخول")
    }

    @Test fun showIdentityCard() {
        open("dr-omar")
        click("الهوية المهنية")
        rule.waitForText("إغلاق")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("بطاقة الهوية المهنية").fetchSemanticsNodes().isNotEmpty() }
    }

    // A card check answered "none" must leave its kept-alive connection fit for the next request.
    @Test fun missingCardCheckThenReviews() {
        // These calls go straight through HomeApi without the UI. The reviews call runs after the
        // empty identity answer.
        assertTrue(!runBlocking { HomeApi.professionalIdentity("107") }.exists)
        assertTrue(runBlocking { HomeApi.specialistReviews("2") }.isNotEmpty())
    }

    @Test fun readReviewsAndMore() {
        open("dr-omar")
        click("عرض المزيد")
        scrollTo("جلسة رقم 1 كانت مفيدة")
        rule.onNodeWithText("جلسة رقم 22 كانت مفيدة").assertExists()
    }

    @Test fun postAboutSpecialist() {
        rule.signInAs("sara@example.com")
        open("dr-omar")
        click("اكتب عنه")
        // The seeded post's label says "تقييم" too; the section is the one to tap.
        rule.onNode(hasText("تقييم") and hasClickAction()).performClick()
        rule.onNodeWithContentDescription("5 نجوم").performClick()
        // nanoTime makes the text unique, so scrolling finds this post rather than one left by an
        // earlier run.
        val text = "تجربة ممتازة ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("نشر").performClick()
        // The publish button disappearing shows the composer has closed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("نشر").fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(10_000) {
            runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        // This takes the last posts row, so it assumes the new post was appended last.
        val row = backend.store.tx { backend.store.table("posts").last() }
        assertEquals(text, row.getString("content"))
        assertEquals(5, row.getInt("rating"))
    }

    @Test fun gearMenuOnOwnPage() {
        rule.signInAs("omar@example.com")
        // Each entry leaves the page, so the loop reopens "me" every time. Sign-out comes last
        // because it ends the session.
        for (entry in listOf("لوحة التحكم", "إعدادات الحساب", "تسجيل الخروج")) {
            open("me")
            rule.onNodeWithContentDescription("الإعدادات").performClick()
            rule.onNodeWithText(entry).performClick()
            gone("الصورة الشخصية")
        }
        rule.waitForText("تسجيل الدخول")
        // After signing out, the app's own client must report a guest.
        assertTrue(runBlocking { HomeApi.me() }.guest)
    }

    @Test fun unknownHandleIsNotFound() {
        open("no-such-specialist")
        rule.onNodeWithText(NOT_FOUND).assertExists()
    }

    companion object {
        const val OMAR = "د. عمر"
        const val NOT_FOUND = "لم يتم العثور على الأخصائي"
    }
}

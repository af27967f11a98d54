/*
 * Exercises the home screen, its tabs, the posts feed, search and the tools list on a fixed 360 by
 * 760 dp screen, as a guest unless a test signs in. failRequestsTo breaks chosen HTTP requests
 * through the default ProxySelector, so a failed feed page can be shown and then retried. Helpers
 * wait for a tab by its text plus click action, pick the innermost scrollable list holding a text,
 * and read the newest post from the shared backend store. The tests compare that store with what
 * the UI shows after likes, comments and publishing.
 */
package com.ellanex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Makes requests whose address contains [part] fail (through a proxy that isn't there) until closed. */
fun failRequestsTo(part: String): AutoCloseable {
    // Captured before replacing, so closing restores the selector in place at this call; nested
    // uses must close in reverse order.
    val before = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> =
            if (part in uri.toString()) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1))) else listOf(Proxy.NO_PROXY)
        // Left empty, so nothing is retried or recorded; the request's own error reaches the app.
        override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
    })
    return AutoCloseable { ProxySelector.setDefault(before) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class HomeTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    /**
     * Waits until no node shows text, used to tell that navigation left the home screen.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    // The tab, not the feed's section title of the same text, which can show before the tab bar.
    private fun tab(title: String) {
        val tab = hasText(title) and hasClickAction()
        rule.waitUntil(20_000) { rule.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(tab).performClick()
    }

    // The innermost lazy list that holds [text] (a row inside the page's column).
    private fun listHolding(text: String) =
        rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText(text))).let { it[it.fetchSemanticsNodes().size - 1] }

    // The feed's first post: get_posts orders by id, newest first.
    private fun newestPost(): JSONObject = backend.store.tx { backend.store.table("posts").sortedByDescending { it.getInt("id") }.first() }

    @Test fun seeTheHomePageAndOpenASpecialistFromItsPreview() {
        rule.waitForText("صحتك النفسية تستحق الاهتمام")
        rule.waitForText("خصم 20% على أول جلسة")
        rule.waitForText("نور")
        rule.waitForText("أخصائي")
        // Scrolls the outer page list to the featured section, then the inner row to the
        // specialist card before tapping it.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("أخصائيون مميزون"))
        rule.waitForText("د. أحمد حسن")
        listHolding("تصفّح").performScrollToNode(hasText("د. أحمد حسن"))
        rule.onNodeWithText("د. أحمد حسن").performScrollTo().performClick()
        gone("الرئيسية")
    }

    @Test fun theTabsAndTopBarOpenTheirPlaces() {
        rule.waitForText("صحتك النفسية تستحق الاهتمام")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("تصفّح"))
        rule.onNodeWithText("تصفّح").performScrollTo().performClick()
        rule.waitForText("الأخصائيون")
        rule.onNodeWithText("المتدربون").performClick()
        rule.onNodeWithText("برنامج المتدربين").performClick()
        gone("الرئيسية")
        // Recreating the activity brings the app back to home, ready for the next entry point.
        rule.activityRule.scenario.recreate()
        rule.waitForText("الرئيسية")
        rule.onNodeWithContentDescription("المحادثات").performClick()
        gone("الرئيسية")
        rule.activityRule.scenario.recreate()
        rule.waitForText("الرئيسية")
        // A guest's avatar leads to signing in.
        rule.onNodeWithContentDescription("الملف الشخصي").performClick()
        rule.waitForText("تسجيل الدخول")
    }

    @Test fun readTheFeedPageByPageAndRetryAFailedPage() {
        failRequestsTo("get_posts.php").use {
            // Recreated inside the block so the feed's first request goes out while get_posts.php
            // fails.
            rule.activityRule.scenario.recreate()
            tab("صوتك")
            rule.waitForText("تعذر تحميل المزيد")
        }
        // After close, requests pass again, so retry loads the first page with the newest post.
        rule.onNodeWithText("إعادة المحاولة").performScrollTo().performClick()
        val newest = newestPost().getString("content")
        rule.waitForText(newest)
        // The oldest seeded post is on the second page.
        val oldest = "أول جلسة كانت صعبة لكنها غيرت طريقة تفكيري"
        // At most 20 swipes, skipped once the oldest post shows, followed by one final wait for
        // it.
        repeat(20) {
            if (rule.onAllNodesWithText(oldest).fetchSemanticsNodes().isEmpty()) {
                rule.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeUp() }
                rule.waitForIdle()
            }
        }
        rule.waitForText(oldest)
    }

    @Test fun publishAPost() {
        rule.signInAs("sara@example.com")
        tab("صوتك")
        rule.waitForText("شارك تجربتك", substring = true)
        rule.onNodeWithText("شارك تجربتك", substring = true).performClick()
        // The chip chosen here must be stored as category achievement in the new row.
        rule.onNodeWithText("إنجاز").performClick()
        // nanoTime keeps the text unique across runs, since the store keeps earlier posts.
        val text = "منشور تجريبي ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("نشر").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("منشور جديد").fetchSemanticsNodes().isEmpty() }
        rule.waitForText(text)
        val row = newestPost()
        assertEquals(text, row.getString("content"))
        assertEquals("achievement", row.getString("category"))
        // User 1 is the account signed in at the start of this test.
        assertEquals(1, row.getInt("user_id"))
    }

    @Test fun aGuestsPublishGoesToSignIn() {
        tab("صوتك")
        rule.waitForText("سجل الدخول لتشارك تجربتك")
        rule.onNodeWithText("سجل الدخول لتشارك تجربتك").performClick()
        rule.waitForText("تسجيل الدخول")
    }

    @Test fun likeCommentOnAndShareAPost() {
        rule.signInAs("sara@example.com")
        tab("صوتك")
        val post = newestPost()
        val id = post.getInt("id")
        rule.waitForText(post.getString("content"))
        fun likes() = backend.store.tx { backend.store.table("post_likes").count { it.getInt("post_id") == id } }
        val before = likes()
        // Liking toggles, so the expected count depends on an earlier like by user 1: with 5 likes
        // not including it the target is 6, with it included it is 4.
        val likedBefore = backend.store.tx { backend.store.table("post_likes").any { it.getInt("post_id") == id && it.getInt("user_id") == 1 } }
        rule.onAllNodesWithContentDescription("إعجاب").onFirst().performScrollTo().performClick()
        val after = if (likedBefore) before - 1 else before + 1
        rule.waitUntil(10_000) { likes() == after }
        // The button's text holds the count after a leading space, such as " 6" in that example.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("إعجاب").onFirst().fetchSemanticsNode().let { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == " $after" } } }

        rule.onAllNodesWithContentDescription("التعليقات").onFirst().performScrollTo().performClick()
        val comment = "تعليق ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(comment)
        rule.onNodeWithContentDescription("إرسال").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            backend.store.tx { backend.store.table("post_comments").any { it.getInt("post_id") == id && it.getString("content") == comment } }
        }
        // Sent, the box empties and the reloaded comments show it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(comment)).fetchSemanticsNodes().isEmpty() }
        rule.waitForText(comment)

        rule.onAllNodesWithContentDescription("مشاركة").onFirst().performScrollTo().performClick()
        // Sharing starts a chooser whose EXTRA_INTENT carries the text; that text must begin with
        // the post's content.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(post.getString("content")))
    }

    @Test fun searchSpecialistsAndPostsAndOpenAHit() {
        rule.onNodeWithContentDescription("بحث").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("أحمد")
        rule.waitForText("د. أحمد حسن")
        rule.onNodeWithText("د. أحمد حسن").performClick()
        gone("الرئيسية")
    }

    @Test fun aOneCharacterSearchSendsNothing() {
        rule.onNodeWithContentDescription("بحث").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("د")
        // The Compose clock is pushed one second and real time half a second, so a search delayed
        // on either clock would have run before the checks.
        rule.mainClock.advanceTimeBy(1_000)
        Thread.sleep(500)
        rule.waitForIdle()
        // A single letter leaves the two-letter hint shown and no specialist result listed.
        rule.onNodeWithText("اكتب حرفين على الأقل للبحث").assertExists()
        assertTrue(rule.onAllNodesWithText("د. أحمد حسن").fetchSemanticsNodes().isEmpty())
    }

    @Test fun theToolsTabListsToolsAndOpensOne() {
        tab("الأدوات")
        rule.waitForText("مقياس القلق GAD-7")
        rule.waitForText("مقياس الاكتئاب PHQ-9")
        rule.onNodeWithText("مقياس القلق GAD-7").performClick()
        // The other tool disappearing shows the chosen tool opened on a screen of its own.
        gone("مقياس الاكتئاب PHQ-9")
    }
}

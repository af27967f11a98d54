/*
 * Tests the conversations list. It covers a user's conversations with their presence dot, guests
 * sent to sign in, and live socket messages that raise a row, add an unread count and show typing.
 * It also covers search, mute and hide kept in preferences across a restart, and opening a
 * conversation. The backend helpers sendChatAs and chatFrame push messages and raw frames to the
 * app.
 */
package com.ellanex.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import backend.chatFrame
import backend.obj
import backend.sendChatAs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    private fun openChats() {
        // The chats entry is waited for, since a click before it is composed would fail.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("المحادثات").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("المحادثات").performClick()
    }

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Top edge in root coordinates; a smaller value is higher on screen, which the ordering check
     * relies on.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // Rows below the fold are scrolled to first.
    private fun row(name: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)).let { rule.onNodeWithText(name) }

    private fun rowMenu(name: String) = row(name).performTouchInput { longClick() }

    @Test fun seeOnesConversations() {
        rule.signInAs("sara@example.com")
        // Omar was just active, so his dot shows.
        backend.sendChatAs(2, 1, "السلام عليكم يا سارة")
        openChats()
        rule.waitForText("Dr. Omar")
        rule.waitForText("السلام عليكم يا سارة")
        rule.waitForText("Mona Ali")
        assertTrue(rule.onAllNodesWithContentDescription("متصل الآن").fetchSemanticsNodes().isNotEmpty())
        // A guest is sent to sign in.
        runBlocking { HomeApi.logout(); HomeApi.clearCookies() }
        rule.activityRule.scenario.recreate()
        openChats()
        rule.waitForText("سجّل الدخول لعرض محادثاتك")
        rule.onNodeWithText("تسجيل الدخول").performClick()
        rule.waitForText("الدخول كزائر")
    }

    @Test fun liveUpdatesMoveTheConversationUpAndShowTyping() {
        rule.signInAs("sara@example.com")
        openChats()
        rule.waitForText("Hani Saad")
        // The live message must reach a socket authenticated as user 1, so the test waits for that
        // before sending.
        rule.waitUntil(10_000) { ChatWs.connected && ChatWs.currentUserId == 1 }
        backend.sendChatAs(32, 3, "تم تأكيد الموعد")
        rule.waitForText("تم تأكيد الموعد")
        // A new message moves its conversation up, so its row is now above the other one.
        assertTrue(top("Hani Saad") < top("Mona Ali"))
        // The unread count of the one new message.
        rule.waitForText("1")
        // A voice note reads as a reload would show it, at its own time.
        val voice = obj("type" to "voice", "url" to "${backend.url}/api/chat_file.php?f=1-voice.m4a")
        // Characters 11 to 15 of a timestamp in the form yyyy-MM-dd HH:mm:ss are its HH:mm, the
        // time the row should show.
        val at = backend.sendChatAs(32, 3, "", data = voice)!!.getString("created_at").substring(11, 16)
        rule.waitForText("رسالة صوتية")
        rule.waitForText(at)
        // A raw update frame in the socket's own shape, marking conversation 2 as typing.
        backend.chatFrame(31, JSONObject("""{"type":"update","channel":"chat","data":{"type":"typing","convId":2,"typing":true}}"""))
        rule.waitForText("يكتب…")
        // The typing label goes away on its own, with no further frame.
        gone("يكتب…")
    }

    @Test fun searchFilterMuteAndHideConversations() {
        rule.signInAs("sara@example.com")
        openChats()
        rule.waitForText("Hani Saad")
        // Scrolling to the row first proves it is listed, so its disappearance after the search is
        // the filter's doing.
        row("Laila Nour")
        // The search box is the screen's only text field; onNode would fail if there were more
        // than one.
        rule.onNode(hasSetTextAction()).performTextInput("Hani")
        gone("Laila Nour")
        rule.waitForText("Hani Saad")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.waitForText("Mona Ali")
        rowMenu("Laila Nour")
        rule.onNodeWithText("كتم").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("مكتومة").fetchSemanticsNodes().isNotEmpty() }
        rowMenu("Laila Nour")
        rule.onNodeWithText("إخفاء").performClick()
        gone("Laila Nour")
        // Kept across a restart, in the app's preferences.
        rule.activityRule.scenario.recreate()
        openChats()
        rule.waitForText("Hani Saad")
        assertTrue(rule.onAllNodesWithText("Laila Nour").fetchSemanticsNodes().isEmpty())
        val prefs = rule.activity.getSharedPreferences("ellanex_chat_flags", Context.MODE_PRIVATE)
        // Conversation 4 is the row that was muted and hidden; both flags are string sets of
        // conversation ids.
        assertTrue("4" in prefs.getStringSet("hidden", emptySet())!! && "4" in prefs.getStringSet("muted", emptySet())!!)
        // An empty search offers the hidden conversations back.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.onNodeWithText("استعادة المحادثات المخفية").performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.waitForText("Mona Ali")
        rowMenu("Laila Nour")
        rule.onNodeWithText("إلغاء الكتم").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("مكتومة").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun openAConversation() {
        rule.signInAs("sara@example.com")
        openChats()
        rule.waitForText("Mona Ali")
        // Clicking the row opens the conversation, whose messages then load.
        row("Yousef Adel").performClick()
        rule.waitForText("نلتقي غدًا")
    }
}

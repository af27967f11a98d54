package com.ellanex.app

import android.content.Intent
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import backend.chatActionAs
import backend.chatFrame
import backend.sendChatAs
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator

// Robolectric's own shadow keeps the tones played; this one also counts the generators freed.
@Implements(ToneGenerator::class)
class ReleasedToneShadow : ShadowToneGenerator() {
    @Implementation fun release() { released.incrementAndGet() }
    companion object { val released = AtomicInteger() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReleasedToneShadow::class])
class ChatThreadTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Signed in as Sara, from the home screen through the chat list into her conversation with Omar.
    private fun openOmar() {
        rule.openConversation("sara@example.com", "Dr. Omar")
        rule.waitUntil(10_000) { ChatWs.connected && ChatWs.currentUserId == 1 }
    }

    private fun field() = rule.onNode(hasSetTextAction())

    // A draft left from before is cleared first; a send still in flight keeps the button off.
    private fun send(text: String) {
        field().performTextClearance()
        field().performTextInput(text)
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithContentDescription("إرسال").assertIsEnabled() }.isSuccess }
        rule.onNodeWithContentDescription("إرسال").performClick()
    }

    // The message's own text, scrolled to (a tap there belongs to its row).
    private fun bubble(text: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess }
        return rule.onNodeWithText(text, useUnmergedTree = true)
    }

    // A tap on a bubble opens its actions.
    private fun act(text: String, action: String) {
        bubble(text).performClick()
        rule.waitForText(action)
        rule.onAllNodesWithText(action).onLast().performClick()
    }

    private fun stored(text: String, convId: Int = 1) =
        backend.store.tx { backend.store.table("messages").lastOrNull { it.optString("body") == text && it.optInt("conversation_id") == convId } }

    @Test fun readAConversation() {
        openOmar()
        rule.waitForText("أراك في الجلسة القادمة")
        // The reply is quoted; Sara's read messages carry two ticks; days are separated.
        bubble("أراك في الجلسة القادمة")
        rule.onNode(hasText("Dr. Omar") and hasText("رسالة رقم 24")).assertExists()
        bubble("رسالة رقم 23")
        rule.onNode(hasText("رسالة رقم 23") and hasText("✓✓")).assertExists()
        bubble("رسالة رقم 12")
        assertTrue(rule.onAllNodesWithText("ديسمبر", substring = true).fetchSemanticsNodes().isNotEmpty())
        // The first messages page in from the top.
        rule.waitUntil(20_000) {
            rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
            shown("أول رسالة في المحادثة")
        }
    }

    @Test fun sendReplyRetryAndQueueOffline() {
        openOmar()
        send("مرحبا من سارة")
        rule.waitForText("مرحبا من سارة")
        assertTrue(stored("مرحبا من سارة") != null)
        // Reply from the message's actions.
        act("أراك في الجلسة القادمة", "رد")
        rule.waitForText("الرد على Dr. Omar")
        send("نعم، إلى اللقاء")
        rule.waitForText("نعم، إلى اللقاء")
        assertTrue(stored("نعم، إلى اللقاء")!!.optInt("reply_to_message_id") == 25)
        // The server refuses an over-long message: the text stays to retry.
        val long = "ا".repeat(4001)
        send(long)
        rule.waitForText("تعذر الإرسال — راجع اتصالك وحاول مجددًا")
        rule.waitUntil(5_000) { shown(long) }
        field().performTextClearance()
        // Offline, a reply waits and goes, with its quote, when the connection is back.
        act("رسالة رقم 23", "رد")
        ChatWs.close()
        rule.waitUntil(5_000) { !ChatWs.connected }
        send("رسالة بلا اتصال")
        rule.waitForText("⏱ رسالة بلا اتصال")
        assertTrue(stored("رسالة بلا اتصال") == null)
        ChatWs.open()
        rule.waitUntil(10_000) { stored("رسالة بلا اتصال") != null }
        assertTrue(stored("رسالة بلا اتصال")!!.optInt("reply_to_message_id") == 23)
        rule.waitUntil(10_000) { !shown("⏱ رسالة بلا اتصال") && shown("رسالة بلا اتصال") }
    }

    @Test fun editDeleteForwardPinStarReactAndSelect() {
        openOmar()
        // Texts of their own, so a run again (after a failure) meets none of the earlier ones.
        val tag = System.nanoTime() % 100_000
        val first = "نص قبل التعديل $tag"
        val edited = "نص بعد التعديل $tag"
        send(first)
        act(first, "تعديل")
        field().performTextClearance()
        send(edited)
        rule.waitForText(edited)
        assertTrue(stored(edited)!!.optBoolean("edited"))
        act(edited, "تثبيت")
        act(edited, "تمييز")
        rule.waitUntil(5_000) { stored(edited)!!.let { it.optBoolean("pinned") && it.getJSONArray("starred_by").length() == 1 } }
        val thumbsBefore = rule.onAllNodesWithText("👍").fetchSemanticsNodes().size
        act(edited, "👍")
        val thumbs = { rule.onAllNodesWithText("👍").fetchSemanticsNodes().size }
        rule.waitUntil(20_000) { thumbs() > thumbsBefore }
        // The chip can stand at the list's lower edge, half behind the input bar.
        rule.onAllNodesWithText("👍").onLast().performScrollTo().performClick()
        rule.waitUntil(10_000) { thumbs() == thumbsBefore }
        bubble(edited).performTouchInput { doubleClick() }
        rule.waitForText("❤")
        act(edited, "تحويل")
        rule.waitForText("Mona Ali")
        rule.onNodeWithText("Mona Ali").performClick()
        rule.waitUntil(5_000) { stored(edited, 2) != null }
        // The list of conversations closes once the app has the answer; a tap before that closes it.
        rule.waitUntil(10_000) { !shown("Mona Ali") }
        act(edited, "حذف")
        rule.waitUntil(5_000) { stored(edited) == null && !shown(edited) }
        // Select two messages and star them together.
        send("أولى للتحديد")
        send("ثانية للتحديد")
        rule.waitForText("ثانية للتحديد")
        bubble("أولى للتحديد").performTouchInput { longClick() }
        bubble("ثانية للتحديد").performClick()
        rule.waitForText("2 محددة")
        rule.onNodeWithContentDescription("تمييز المحددة").performClick()
        rule.waitUntil(5_000) { listOf("أولى للتحديد", "ثانية للتحديد").all { stored(it)!!.getJSONArray("starred_by").length() == 1 } }
    }

    @Test fun liveMessagesAndTyping() {
        openOmar()
        // With the thread at its end (its last message in view), a new message shows at once.
        bubble(backend.store.tx { backend.store.table("messages").filter { it.optInt("conversation_id") == 1 }.maxBy { it.getInt("id") }.optString("body") })
        backend.sendChatAs(2, 1, "رسالة حية من عمر")
        rule.waitForText("رسالة حية من عمر")
        backend.chatFrame(2, JSONObject("""{"type":"update","channel":"chat","data":{"type":"typing","convId":1,"typing":true}}"""))
        rule.waitForText("يكتب…")
        // Scrolled up, a new message waits behind the "new" button.
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        backend.sendChatAs(2, 1, "رسالة وأنتِ في الأعلى")
        rule.waitForText("رسائل جديدة")
        rule.onNodeWithText("رسائل جديدة").performClick()
        rule.waitForText("رسالة وأنتِ في الأعلى")
    }

    // In Sara's conversation with Hani, so the other tests' conversation keeps its messages.
    @Test fun theSendAndReceiveTonesFreeTheirGenerators() {
        rule.openConversation("sara@example.com", "Hani Saad")
        rule.waitUntil(10_000) { ChatWs.connected && ChatWs.currentUserId == 1 }
        ShadowToneGenerator.reset(); ReleasedToneShadow.released.set(0)
        send("نغمة الإرسال")
        rule.waitForText("نغمة الإرسال")
        backend.sendChatAs(32, 3, "نغمة الاستلام")
        rule.waitForText("نغمة الاستلام")
        rule.waitUntil(5_000) { ShadowToneGenerator.getPlayedTones().size == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(setOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() }.toSet())
        assertEquals(2, ReleasedToneShadow.released.get())
    }

    @Test fun callOtherMembersPageAndBack() {
        openOmar()
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("ابحث في المحادثات...")
        rule.onNodeWithText("Dr. Omar").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("إرفاق").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Dr. Omar").onFirst().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("إرفاق").fetchSemanticsNodes().isEmpty() }
        openOmar()
        rule.onNodeWithContentDescription("اتصال").performClick()
        rule.waitForText("متصل")
    }

    @Test fun aReactionTheServerRefusesToRemoveAndAnExpiredSession() {
        openOmar()
        val id = backend.store.tx { backend.store.table("messages").first { it.optString("body") == "أراك في الجلسة القادمة" }.getInt("id") }
        backend.chatActionAs(2, JSONObject().put("action", "add_reaction").put("message_id", id).put("emoji", "😮"))
        rule.waitForText("😮")
        rule.onNodeWithText("😮").performClick()
        rule.waitForText("تعذر إزالة التفاعل")
        // The session ends on the server: the next send asks to sign in again.
        backend.store.tx { backend.store.sessions.values.filter { it.userId == 1 }.forEach { it.userId = null }; backend.store.rememberTokens.values.removeAll { it == 1 } }
        send("بعد انتهاء الجلسة")
        rule.waitForText("الدخول كزائر")
    }

    // Contacting a specialist from their page finds the private conversation and opens it.
    @Test fun contactASpecialistOpensTheirConversation() {
        rule.signInAs("sara@example.com")
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("ellanex://specialist/dr-omar")))
        }
        rule.waitForText("تواصل")
        rule.onNodeWithText("تواصل").apply { runCatching { performScrollTo() } }.performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("إرفاق").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForText("أراك في الجلسة القادمة")
    }
}

/*
 * Tests incoming calls, each started by the backend ringing the app over its chat socket.
 * Answering a due session joins the room with a backend-issued token, a session not yet due shows
 * the server's refusal, and mute and hang-up drive the audio mode. The copilot sheet loads, polls
 * and refreshes during a call, rejecting sends a frame to the caller, and recreating the activity
 * releases the ringtone player. Each test signs in through signInWithSocket before ringing, then
 * answers or rejects with taps above the overlay's labels.
 */
package com.ellanex.app

import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import backend.Store
import backend.Token
import backend.obj
import backend.ring
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    // Signs in and waits until the backend holds the app's socket, so a ring reaches it.
    private fun signInWithSocket(email: String, userId: Int) {
        val authed = CountDownLatch(1)
        // Registered before signing in so the auth_ok frame cannot slip past unseen; calling the
        // returned function removes the listener.
        val off = ChatWs.addMessageListener { if (it.optString("type") == "auth_ok" && it.optInt("userId") == userId) authed.countDown() }
        rule.signInAs(email)
        assertTrue(authed.await(10, TimeUnit.SECONDS))
        off()
        rule.waitForIdle()
    }

    // The other member calls; the overlay shows them. Its round buttons sit just above their labels.
    private fun ringFrom(callerId: Int, callerName: String, sessionId: Int) {
        backend.ring(callerId, sessionId)
        rule.waitForText(callerName)
    }
    /**
     * Clicks at the label's horizontal centre, 42 dp above its top edge; the y is negative because
     * the offset is relative to the label's own bounds.
     */
    private fun tapAbove(label: String) = rule.onNodeWithText(label).performTouchInput { click(Offset(centerX, -42.dp.toPx())) }

    private fun answer(callerId: Int, callerName: String, sessionId: Int) {
        ringFrom(callerId, callerName, sessionId)
        tapAbove("رد")
    }

    // The sheet is a dialog window, which Robolectric lays out again only when asked; each check
    // asks for that and moves the test clock on.
    private fun sheetMoves() {
        // invalidate and requestLayout mark the dialog's views dirty so the next main-looper pass
        // lays them out and the sheet's semantics catch up.
        rule.runOnUiThread { ShadowDialog.getLatestDialog()?.window?.decorView?.run { invalidate(); requestLayout() } }
        // Idling 50 ms of Robolectric time runs the posted layout, and one frame of the compose
        // clock lets the sheet recompose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.mainClock.advanceTimeByFrame()
    }
    private fun sheetShows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        sheetMoves()
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun copilot(change: (JSONObject) -> Unit) =
        backend.store.tx { change(backend.store.table("session_copilot").first { it.optString("room") == "session_$NOW" }) }

    @Test fun joiningAJoinableSessionConnectsTheRoomWithTheBackendsToken() {
        signInWithSocket("sara@example.com", 1)
        answer(2, "Dr. Omar", NOW)
        rule.waitForText("متصل")
        // The last token row is the one issued for this answer: it names user 1 and the session's
        // room.
        val issued = backend.store.tx { backend.store.table("livekit_tokens").last() }
        assertEquals(1, issued.optInt("user_id"))
        assertEquals("session_$NOW", issued.optString("room"))
    }

    @Test fun aSessionNotDueYetCannotBeJoinedAndShowsTheServersMessage() {
        signInWithSocket("sara@example.com", 1)
        answer(2, "Dr. Omar", LATER)
        rule.waitForText("لم يحن موعد الجلسة بعد", substring = true)
        rule.onNodeWithText("كتم").assertDoesNotExist()
    }

    @Test fun muteUnmuteAndEndTheCall() {
        signInWithSocket("sara@example.com", 1)
        answer(2, "Dr. Omar", NOW)
        rule.waitForText("متصل")
        val audio = rule.activity.getSystemService(AudioManager::class.java)!!
        // Connecting puts audio into communication mode; ending must bring back normal mode with
        // the speaker off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        rule.onNodeWithText("كتم").performClick()
        rule.waitForText("متصل · الميكروفون مغلق")
        rule.onNodeWithText("إلغاء الكتم").performClick()
        rule.waitForText("متصل")
        rule.onNodeWithText("إنهاء").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("إنهاء").fetchSemanticsNodes().isEmpty() }
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test fun theCopilotSheetDuringACall() {
        signInWithSocket("omar@example.com", 2)
        answer(1, "Sara Client", NOW)
        rule.waitForText("متصل")
        rule.onNodeWithText("المساعد").performClick()
        sheetShows("مساعد الجلسة الذكي")
        sheetShows("أعراض قلق متكررة", substring = true)
        // Polled while open: a new nudge shows within 20 s.
        copilot { it.put("clinical_nudges", JSONArray().put("نوم متقطع منذ شهر")) }
        // The compose clock jumps past the 20 s poll, so the next fetch runs without real waiting.
        rule.mainClock.advanceTimeBy(20_000)
        sheetShows("نوم متقطع منذ شهر")
        rule.onNodeWithText("المؤشرات").performClick()
        sheetShows("412")
        rule.onNodeWithText("الأدوات").performClick()
        rule.onNodeWithText("📤 ارسل رابط الأداة التفاعلية للمريض الآن").performClick()
        sheetShows("رابط مشاركة (/tools/gad-7/)")
        val shared = backend.store.tx { backend.store.table("messages").last() }
        assertEquals(NOW, shared.optInt("conversation_id"))
        // The tool link goes out as a chat message in the conversation whose id equals the session
        // id, with the tool's slug in its data.
        assertEquals("gad-7", shared.getJSONObject("data").optString("slug"))
        // No summary yet: once the tab's first load has had its answer, the backend gets one and
        // generate fetches it; then refresh picks up a newer one.
        val summaries = { backend.answered.count { "get_summary" in it } }
        val asked = summaries()
        rule.onNodeWithText("الملخص").performClick()
        sheetShows("لم يتم استخراج ملخص الجلسة بعد")
        rule.waitUntil(10_000) { summaries() > asked }
        copilot { it.put("summary", obj("clinical_summary" to "قلق معمم متوسط", "key_topics" to JSONArray().put("النوم"))) }
        rule.onNodeWithText("توليد الملخص").performClick()
        sheetShows("قلق معمم متوسط")
        copilot { it.getJSONObject("summary").put("clinical_summary", "تحسن في النوم") }
        rule.onNodeWithContentDescription("تحديث").performClick()
        sheetShows("تحسن في النوم")
        rule.onNodeWithContentDescription("إغلاق").performClick()
        // Closing is polled the same way as opening, with a re-layout on each try.
        rule.waitUntil(5_000) { sheetMoves(); rule.onAllNodesWithText("مساعد الجلسة الذكي").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun rejectingAnIncomingCallTellsTheCaller() {
        signInWithSocket("sara@example.com", 1)
        val frames = LinkedBlockingQueue<JSONObject>()
        // The caller's socket is open before the ring so the reject frame has somewhere to arrive.
        val caller = callerSocket(2, frames)
        ringFrom(2, "Dr. Omar", NOW)
        tapAbove("رفض")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Dr. Omar").fetchSemanticsNodes().isEmpty() }
        // Each poll waits up to 10 s; a timeout yields null, which ends the sequence and makes
        // first throw, while other frame types are skipped.
        val reject = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.first { it.optString("type") == "call_reject" }
        assertEquals(1, reject.getJSONObject("data").optInt("from"))
        assertEquals(NOW, reject.getJSONObject("data").optInt("sessionId"))
        caller.close(1000, null)
    }

    @Test fun theRingerIsReleasedWhenTheActivityIsRecreated() {
        // A device with a ringtone: each player the app makes is prepared and kept here.
        val ringers = mutableListOf<ShadowMediaPlayer>()
        // An empty MediaInfo for any source lets the shadow player prepare and start as it would
        // with a real ringtone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> ringers += shadow }
        signInWithSocket("sara@example.com", 1)
        ringFrom(2, "Dr. Omar", NOW)
        // single() also asserts the ring made exactly one player.
        val first = ringers.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, first.state)
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        // END is the state a shadow player reaches on release(), so the recreate released the
        // ringer.
        assertEquals(ShadowMediaPlayer.State.END, first.state)
    }

    // The caller's own socket, authenticated with a ticket the backend holds for them.
    private fun callerSocket(userId: Int, frames: LinkedBlockingQueue<JSONObject>): WebSocket {
        val ticket = Store.randomToken()
        // Valid for 60 s from now, enough for the auth frame below.
        backend.store.tx { backend.store.wsTickets[ticket] = Token(userId, System.currentTimeMillis() + 60_000) }
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(backend.url.replaceFirst("http", "ws") + "/ws/").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(obj("type" to "auth", "data" to obj("userId" to userId, "ticket" to ticket)).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
            })
        // Blocks up to 10 s for the first frame and requires it to be auth_ok before handing the
        // socket back.
        assertEquals("auth_ok", frames.poll(10, TimeUnit.SECONDS)?.optString("type"))
        return ws
    }

    private companion object {
        /**
         * NOW is a session that can be joined now and LATER one not yet due, as the join tests
         * show.
         */
        const val NOW = 901
        const val LATER = 902
    }
}

/*
 * Records, sends and plays a voice note in conversation 3 using touch gestures on the mic button.
 * MediaRecorder is replaced by RecordingShadow so that a recording file exists. The test grants
 * RECORD_AUDIO, cancels one recording by sliding sideways, locks a second by sliding up and sends
 * it from the bar. It then checks the voice-message count in the backend store and drives the
 * player's play and speed controls.
 */
package com.ellanex.app

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

// Under Robolectric the recorder writes nothing: the recording is put where the device would make it.
@Implements(MediaRecorder::class)
class RecordingShadow : ShadowMediaRecorder() {
    /**
     * After the shadow's own start, writes 4000 bytes (0 to 3999 narrowed to Byte, so the values
     * wrap) to the path the app set, leaving a non-empty file to upload.
     */
    @Implementation override fun start() { super.start(); java.io.File(outputPath).writeBytes(ByteArray(4000) { it.toByte() }) }
}

// Its own class, as it alone records with the shadow above.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadow::class])
class ChatVoiceTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    /**
     * Counts conversation-3 messages whose data.type equals type; rows without a data object never
     * match.
     */
    private fun sentToHani(type: String) = backend.store.tx { backend.store.table("messages").count { it.optInt("conversation_id") == 3 && it.optJSONObject("data")?.optString("type") == type } }

    @Test fun recordAVoiceNoteSendItAndPlayIt() {
        rule.openConversation("sara@example.com", "Hani Saad")
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = rule.onNodeWithContentDescription("تسجيل صوتي")
        val before = sentToHani("voice")
        // Slid aside: cancelled, nothing goes.
        mic.performTouchInput { down(center); moveBy(Offset(-200f, 0f)); up() }
        // A sideways slide clears the hint text, and the count taken before must still rise by
        // exactly one after the locked recording.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("اسحب", substring = true).fetchSemanticsNodes().isEmpty() }
        // Slid up: locked, then sent from the bar.
        mic.performTouchInput { down(center); moveBy(Offset(0f, -200f)) }
        rule.waitForText("إلغاء")
        // Lifting after the upward slide leaves the recording locked, so it is sent with the bar's
        // text button.
        mic.performTouchInput { up() }
        rule.onNodeWithText("إرسال").performClick()
        rule.waitUntil(10_000) { sentToHani("voice") == before + 1 }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("تشغيل").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("تشغيل").onFirst().performClick()
        rule.waitForText("0:00 / ", substring = true)
        // Tapping the speed label steps it from 1x to 1.5x on the playing note.
        rule.onAllNodesWithText("1x").onFirst().performClick()
        rule.waitForText("1.5x")
        // Leaving the conversation frees the player.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Hani Saad")
    }
}

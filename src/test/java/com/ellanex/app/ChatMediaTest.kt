package com.ellanex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val backend = TestBackend.server

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun openHani() {
        rule.signInAs("sara@example.com")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("المحادثات").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("المحادثات").performClick()
        rule.waitForText("Hani Saad")
        rule.onNodeWithText("Hani Saad").performClick()
        rule.waitForText("موعدنا يوم الأحد")
    }

    @Test fun pickAnEmojiRecentOnesFirst() {
        openHani()
        rule.onNodeWithContentDescription("الرموز التعبيرية").performClick()
        rule.onAllNodesWithText("🤝").onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("🤝")).assertExists()
        assertEquals("🤝", ChatPrefs.recentEmojis().first())
        // Used once, it now leads the picker.
        rule.waitForText("🕘 الأخيرة")
        rule.onNodeWithContentDescription("إرسال").performClick()
        rule.waitUntil(10_000) { backend.store.tx { backend.store.table("messages").any { it.optString("body") == "🤝" } } }
    }

    // The file picker answers with [file], as the system would.
    private fun attach(file: java.io.File) {
        rule.onNodeWithContentDescription("إرفاق").performClick()
        rule.onNodeWithText("ملف").performClick()
        rule.runOnIdle {
            val shadow = shadowOf(rule.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForText("📎", substring = true)
        rule.onNodeWithContentDescription("إرسال").performClick()
    }

    @Test fun attachAFileAndOneOverTheSizeLimit() {
        openHani()
        val dir = rule.activity.cacheDir
        attach(java.io.File(dir, "notes.txt").apply { writeText("ملاحظات الجلسة") })
        rule.waitUntil(10_000) { backend.store.tx { backend.store.table("messages").any { it.optInt("conversation_id") == 3 && it.optJSONObject("data")?.optString("type") == "file" } } }
        attach(java.io.File(dir, "big.pdf").apply { writeBytes(ByteArray(16 * 1024 * 1024)) })
        rule.waitForText("تعذر رفع الملف", substring = true)
    }
}

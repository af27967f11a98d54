package com.ellanex.app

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

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val backend = TestBackend.server

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun pickAnEmojiRecentOnesFirst() {
        rule.signInAs("sara@example.com")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("المحادثات").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("المحادثات").performClick()
        rule.waitForText("Hani Saad")
        rule.onNodeWithText("Hani Saad").performClick()
        rule.waitForText("موعدنا يوم الأحد")
        rule.onNodeWithContentDescription("الرموز التعبيرية").performClick()
        rule.onAllNodesWithText("🤝").onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("🤝")).assertExists()
        assertEquals("🤝", ChatPrefs.recentEmojis().first())
        // Used once, it now leads the picker.
        rule.waitForText("🕘 الأخيرة")
        rule.onNodeWithContentDescription("إرسال").performClick()
        rule.waitUntil(10_000) { backend.store.tx { backend.store.table("messages").any { it.optString("body") == "🤝" } } }
    }
}

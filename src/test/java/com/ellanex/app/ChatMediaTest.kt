/*
 * Drives the chat screen of conversation 3 (opened with rule.openConversation) through the Compose
 * UI under Robolectric. It covers the emoji picker, single and multiple attachments, cancelling an
 * upload, sending a tool and tapping a link. System pickers are answered by handing a result to
 * the activity's shadow for the intent it last started for a result, so that step must follow the
 * tap on the picker option. Each test checks its outcome in the shared TestBackend.server store,
 * read inside store.tx, where sentToHani counts conversation-3 messages by their data type.
 */
package com.ellanex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import backend.chatFiles
import backend.sendChatAs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    /**
     * Shared by the tests, and its store keeps earlier rows, so the image test compares against a
     * count taken before sending rather than an absolute number.
     */
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    @Test fun pickAnEmojiRecentOnesFirst() {
        rule.openConversation("sara@example.com", "Hani Saad")
        rule.onNodeWithContentDescription("الرموز التعبيرية").performClick()
        rule.onAllNodesWithText("🤝").onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("🤝")).assertExists()
        // Picking an emoji both fills the input field and moves it to the front of the recent list
        // kept by ChatPrefs.
        assertEquals("🤝", ChatPrefs.recentEmojis().first())
        // Used once, it now leads the picker.
        rule.waitForText("🕘 الأخيرة")
        rule.onNodeWithContentDescription("إرسال").performClick()
        // Only a stored message whose body is exactly the emoji passes, so the wait ends when this
        // send reaches the server.
        rule.waitUntil(10_000) { backend.store.tx { backend.store.table("messages").any { it.optString("body") == "🤝" } } }
    }

    // The file picker answers with [file], as the system would.
    private fun attach(file: java.io.File) {
        rule.onNodeWithContentDescription("إرفاق").performClick()
        rule.onNodeWithText("ملف").performClick()
        rule.runOnIdle {
            val shadow = shadowOf(rule.activity)
            // Returns RESULT_OK with a file Uri for the intent the file option started, as if the
            // system chooser had answered.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Matched as a substring because the marker is part of a longer text; send is tapped only
        // once the attachment is staged.
        rule.waitForText("📎", substring = true)
        rule.onNodeWithContentDescription("إرسال").performClick()
    }

    @Test fun attachAFileAndOneOverTheSizeLimit() {
        rule.openConversation("sara@example.com", "Hani Saad")
        val dir = rule.activity.cacheDir
        attach(java.io.File(dir, "notes.txt").apply { writeText("ملاحظات الجلسة") })
        // A conversation-3 message whose data object has type file marks the small text file as
        // delivered.
        rule.waitUntil(10_000) { backend.store.tx { backend.store.table("messages").any { it.optInt("conversation_id") == 3 && it.optJSONObject("data")?.optString("type") == "file" } } }
        // 16 × 1024 × 1024 = 16,777,216 zero bytes; this attach is expected to end in the upload
        // error text rather than a stored message.
        attach(java.io.File(dir, "big.pdf").apply { writeBytes(ByteArray(16 * 1024 * 1024)) })
        rule.waitForText("تعذر رفع الملف", substring = true)
    }

    /**
     * optJSONObject gives null for rows without a data object, so plain text messages never match
     * any type.
     */
    private fun sentToHani(type: String) = backend.store.tx { backend.store.table("messages").count { it.optInt("conversation_id") == 3 && it.optJSONObject("data")?.optString("type") == type } }


    @Test fun cancelAnUpload() {
        rule.openConversation("sara@example.com", "Hani Saad")
        // The stand-in holds the upload's answer, so it is still going when cancelled.
        val held = java.util.concurrent.CountDownLatch(1)
        // The background transaction parks on the latch; the finally block releases it even when a
        // UI step fails, so later tests do not meet a blocked store.
        Thread { backend.store.tx { held.await() } }.start()
                try {
            rule.onNodeWithContentDescription("إرفاق").performClick()
            rule.onNodeWithText("ملف").performClick()
            rule.runOnIdle { shadowOf(rule.activity).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(java.io.File(rule.activity.cacheDir, "c.txt").apply { writeText("x") }))) } }
            rule.waitForText("📎", substring = true)
            rule.onNodeWithContentDescription("إرسال").performClick()
            rule.waitForText("جارٍ الرفع", substring = true)
            rule.onNodeWithText("إلغاء الرفع").performClick()
        } finally { held.countDown() }
        // Once cancelled, the uploading label must go and no failure text may appear, so a cancel
        // is not reported as an error.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("جارٍ الرفع", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("تعذر", substring = true).fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    @Test fun attachUpToFiveImagesSendThemOpenOneZoomAndSave() {
        rule.openConversation("sara@example.com", "Hani Saad")
        // Six files against a five-image cap; each holds 100 bytes of value 1, the size checked
        // after saving to the gallery.
        val files = (1..6).map { java.io.File(rule.activity.cacheDir, "p$it.jpg").apply { writeBytes(ByteArray(100) { 1 }) } }
        val before = sentToHani("file")
        rule.onNodeWithContentDescription("إرفاق").performClick()
        rule.onNodeWithText("صور (حتى ٥)").performClick()
        rule.runOnIdle {
            // newRawUri starts the clip with the first file, and each remaining file adds one
            // item, giving six Uris in one ClipData.
            val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
            shadowOf(rule.activity).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip }) }
        }
        rule.waitForText("📎", substring = true)
        rule.onNodeWithContentDescription("إرسال").performClick()
        // Exactly five new file messages: the sixth picked image is not sent.
        rule.waitUntil(10_000) { sentToHani("file") == before + 5 }
        // A picture shows "صورة" while it loads, then as its description.
        val picture = hasText("صورة") or hasContentDescription("صورة")
        rule.waitUntil(10_000) { rule.onAllNodes(picture).fetchSemanticsNodes().isNotEmpty() }
        // The list may still move as the uploads land: tap the newest picture until the lightbox opens.
        rule.waitUntil(10_000) {
            // The second operand taps the newest picture and yields false, so each poll taps again
            // until the lightbox's save button exists.
            rule.onAllNodesWithContentDescription("حفظ في المعرض").fetchSemanticsNodes().isNotEmpty() ||
                false.also { rule.onAllNodes(picture).onLast().performClick() }
        }
        // Both fingers move outward, from 10 to 60 pixels either side of the centre: a zoom-in on
        // the opened picture.
        rule.onAllNodes(picture).onLast().performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(60f, 0f), center + Offset(10f, 0f), center + Offset(60f, 0f)) }
        // The gallery (MediaStore) takes the picture's bytes in its first new row.
        val gallery = java.io.ByteArrayOutputStream()
        // Writes to that row's Uri land in gallery, so its size can be compared with the 100-byte
        // file.
        shadowOf(rule.activity.contentResolver).registerOutputStream(Uri.parse("${android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        rule.onNodeWithContentDescription("حفظ في المعرض").performClick()
        toastShows("تم الحفظ في المعرض")
        assertEquals(100, gallery.size())
        // The pictures are gone from the server: the download fails and the user is told so.
        chatFiles.keys.removeAll { it.endsWith(".jpg") }
        rule.onNodeWithContentDescription("حفظ في المعرض").performClick()
        toastShows("تعذر حفظ الصورة")
    }

    // The toast is shown on the main looper, which the wait runs.
    private fun toastShows(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test fun sendAToolAndOpenItInTheViewer() {
        rule.openConversation("sara@example.com", "Hani Saad")
        rule.onNodeWithContentDescription("إرفاق").performClick()
        rule.waitForText("أداة: مقياس القلق GAD-7")
        rule.onNodeWithText("أداة: مقياس القلق GAD-7").performClick()
        // The tool is sent straight from the attach menu; tapping its card in the thread must open
        // the viewer.
        rule.waitUntil(10_000) { sentToHani("tool") > 0 }
        rule.waitForText("مقياس القلق GAD-7")
        rule.onAllNodesWithText("مقياس القلق GAD-7").onFirst().performClick()
        rule.waitForText("أداة من وعيك")
    }

    @Test fun aLinkInAMessageOpens() {
        // Inserted in conversation 3 as user 32 before the screen opens, so it arrives with the
        // loaded thread.
        backend.sendChatAs(32, 3, "https://example.com/guide")
        rule.openConversation("sara@example.com", "Hani Saad")
        rule.waitForText("https://example.com/guide")
        // The tap lands 2 pixels inside the start of the text in the unmerged tree, on the link
        // characters themselves.
        rule.onNodeWithText("https://example.com/guide", useUnmergedTree = true).performTouchInput { click(centerLeft + Offset(2f, 0f)) }
        rule.waitForIdle()
        // Drains every started activity, since earlier starts may still be queued; only the last
        // must carry the link as its data.
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        assertEquals("https://example.com/guide", started.last().dataString)
    }
}

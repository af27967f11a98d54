/*
 * Drives the notification sheet and the tray watcher end to end under Robolectric, against a
 * backend whose store the tests read and write directly. Most tests first archive every existing
 * row for user 1, then seed rows through add, so counts on screen come only from what the test
 * added. Each then opens the sheet from the bell, acts on it, and checks both the UI and the store
 * rows. Store access goes through store.tx blocks. The tray test skips the sheet: it calls the
 * watcher's single tick itself and inspects the shadow NotificationManager.
 */
package com.ellanex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.platform.app.InstrumentationRegistry
import backend.notificationStatsRequests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Rows made by other tests may still be in the store, so these tests filter by user id 1 and
     * archive old rows rather than expect an empty table.
     */
    private val backend = TestBackend.server
    /**
     * A getter, so each use reads backend.store when it runs rather than keeping the value seen
     * when the test object was built.
     */
    private val store get() = backend.store

    @get:Rule val rule = appRule()

    private fun see(text: String) = rule.waitForText(text)

    /**
     * Passes once no node carries the text. It also passes at once if the text never appeared, so
     * callers first wait for something that proves the screen is up.
     */
    private fun gone(text: String, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls the node into view before clicking, for items that may sit below the fold. tap below
     * clicks in place, for nodes that are already on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * first throws NoSuchElementException if no row has that id. Tests also call this from inside
     * their own store.tx block.
     */
    private fun row(id: Int) = store.tx { store.table("notifications").first { it.optInt("id") == id } }

    // Sara signed in, with only the notifications the test adds (earlier ones archived).
    private fun signInWithNoNotifications() {
        // Sets is_archived to 1 rather than deleting, so every earlier row for user 1 is kept but
        // left out. The unread label and the unarchived count in markAllReadThenClearAll then
        // reflect only rows added later.
        store.tx { store.table("notifications").filter { it.optInt("user_id") == 1 }.forEach { it.put("is_archived", 1) } }
        rule.signInAs("sara@example.com")
    }

    /**
     * The body text is built from the title. is_read is then set in its own tx, to 1 for read and
     * 0 otherwise. The row is returned so a test can take its id or change its fields. For
     * example, three adds with one marked read make the sheet's unread label show 2.
     */
    private fun add(type: String, title: String, link: String = "", read: Boolean = false): JSONObject =
        store.notify(1, type, title, "تفاصيل $title", link).also { n -> store.tx { n.put("is_read", if (read) 1 else 0) } }

    // As a user opens it: the bell in the home screen's top bar. The first sheet of a test run
    // takes long to load its classes.
    private fun openSheet() {
        // The bell only appears once home is drawn, so it is waited for before the click.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(BELL).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(BELL).performClick()
        // The settings icon shows that the sheet is open. Waiting for it first means the loading
        // check below runs against the open sheet, instead of passing before the sheet has
        // appeared.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription(SETTINGS).fetchSemanticsNodes().isNotEmpty() }
        gone(LOADING, 15_000)
    }

    // One watcher tick, run off the main thread as the watcher runs it; its last step runs on the
    // main looper.
    private fun poll(ctx: Context) {
        // Launched on Dispatchers.IO in a scope not tied to the test. Only the job's completion is
        // watched.
        val job = CoroutineScope(Dispatchers.IO).launch { NotifWatcher.pollOnce(ctx) }
        rule.waitUntil(10_000) {
            // Each check drains the main looper. This runs the tick's last step, without which the
            // job would not complete and the wait would time out.
            shadowOf(Looper.getMainLooper()).idle()
            job.isCompleted
        }
    }

    // The sheet's list, scrolled to the notification titled [title].
    private fun scrollTo(title: String) =
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(title))

    @Test fun openTheSheetFromTheBellAndPickATab() {
        signInWithNoNotifications()
        add("booking", "حجز مؤكد")
        add("comment", "تعليق جديد")
        add("like", "إعجاب قديم", read = true)
        openSheet()
        see("حجز مؤكد")
        // Two of the three rows were added unread, hence the count of 2.
        rule.onNodeWithText("2 غير مقروء").assertExists()
        tap("تفاعل")
        see("إعجاب قديم")
        gone("حجز مؤكد")
        rule.onNodeWithText("تعليق جديد").assertExists()
        tap("إعلانات")
        // This tab has none of the three types added, so its empty message is shown.
        see("لا توجد إشعارات في هذا التصنيف")
    }

    @Test fun openANotificationMarksItReadAndFollowsItsLink() {
        signInWithNoNotifications()
        val n = add("message", "رسالة من Dr. Omar", "/chat")
        openSheet()
        see("رسالة من Dr. Omar")
        click("رسالة من Dr. Omar")
        see("المحادثات")
        // The row is marked read in the store on its own schedule, so its is_read is polled after
        // the chat screen appears.
        rule.waitUntil(5_000) { store.tx { row(n.getInt("id")).optInt("is_read") } == 1 }
    }

    @Test fun markAllReadThenClearAll() {
        signInWithNoNotifications()
        // The ids are kept so the store can be checked once the UI has changed.
        val ids = listOf(add("booking", "الأول"), add("follow", "الثاني")).map { it.getInt("id") }
        openSheet()
        see("2 غير مقروء")
        tap("تحديد الكل كمقروء")
        gone("2 غير مقروء")
        rule.waitUntil(5_000) { store.tx { ids.all { row(it).optInt("is_read") == 1 } } }
        tap("مسح الكل")
        see(EMPTY)
        // Counts unarchived rows for user 1. Zero holds whether clearing deletes the rows or
        // archives them.
        assertEquals(0, store.tx { store.table("notifications").count { it.optInt("user_id") == 1 && it.optInt("is_archived") == 0 } })
    }

    @Test fun notificationSettingsAreKeptAndApplied() {
        signInWithNoNotifications()
        add("booking", "إشعار جديد")
        add("like", "إشعار مقروء", read = true)
        val old = add("booking", "إشعار قديم")
        // Moved far into the past, so the archive-old setting applies to this row and not to the
        // other two.
        store.tx { old.put("created_at", "2020-01-01 09:00:00") }
        openSheet()
        see("إشعار جديد")
        // Scrolling to both rows first proves that, before the settings change, the sheet lists
        // both the read row and the old one.
        scrollTo("إشعار مقروء")
        scrollTo("إشعار قديم")
        rule.onNodeWithContentDescription(SETTINGS).performClick()
        click("عرض الإشعارات المقروءة")
        click("أرشفة الإشعارات القديمة")
        click("حفظ الإعدادات")
        see("تم حفظ الإعدادات")
        // The expected figures are read after saving, since saving may archive the old row. The
        // total counts every row for user 1, including the ones archived at sign-in, so it is more
        // than the three added here.
        val (total, archived) = store.tx {
            store.table("notifications").filter { it.optInt("user_id") == 1 }.let { r -> r.size to r.count { it.optInt("is_archived") == 1 } }
        }
        see("الإجمالي: $total")
        rule.onNodeWithText("غير مقروء: 2").assertExists()
        rule.onNodeWithText("مؤرشف: $archived").assertExists()
        // Kept: after the app starts again, the sheet applies them.
        rule.activityRule.scenario.recreate()
        openSheet()
        see("إشعار جديد")
        gone("إشعار مقروء")
        gone("إشعار قديم")
        // Defaults to true, so the assertion fails if the key was never written, not only if it
        // holds true.
        assertFalse(notifSettings(rule.activity).getBoolean("show_read", true))
    }

    /**
     * No sign-in, so the sheet has no account to load.
     */
    @Test fun aGuestSeesTheEmptySheetAndSendsNoStatsRequest() {
        openSheet()
        see(EMPTY)
        // The counter is read after the sheet is already open. Only the settings panel and its
        // stats section are checked for not sending a request.
        val before = notificationStatsRequests.get()
        rule.onNodeWithContentDescription(SETTINGS).performClick()
        rule.onNodeWithText("الإحصاءات").performScrollTo()
        see("الإجمالي: 0")
        assertEquals(before, notificationStatsRequests.get())
    }

    // The first tick only takes note of what is there; a new one is then posted once, and not
    // again once the user has dismissed it.
    @Test fun theTrayShowsEachNewNotificationOnceAndATapFollowsItsLink() {
        // Without this grant the watcher would have no permission to post to the tray.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.signInAs("sara@example.com")
        val ctx = rule.activity.applicationContext
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        fun posted() = shadowOf(nm).allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "جلستك تبدأ قريباً" }
        // This first tick only records the notifications already there.
        poll(ctx)
        val n = store.notify(1, "session", "جلستك تبدأ قريباً", "مع Dr. Omar", "ellanex://specialist/dr-omar")
        poll(ctx)
        // single fails unless exactly one matching notification was posted.
        val shown = posted().single()
        // Cancels with the row's id, so the tray id must equal the store row id for this to remove
        // the posted one.
        nm.cancel(n.getInt("id"))
        poll(ctx)
        // A third tick finds no tray entry for the row and must not post it again.
        assertEquals(0, posted().size)
        // The saved intent behind the posted notification's tap is delivered to the running
        // activity, as the system would do.
        val intent = shadowOf(shown.contentIntent).savedIntent
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        // The home screen gives way to the specialist's profile.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(BELL).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * These are matched against node text or content descriptions in the sheet and on the home
     * screen.
     */
    private companion object {
        const val BELL = "الإشعارات"
        const val LOADING = "جارٍ التحميل…"
        const val SETTINGS = "إعدادات الإشعارات"
        const val EMPTY = "لا توجد إشعارات — سجل الدخول لعرض إشعارات حسابك"
    }
}

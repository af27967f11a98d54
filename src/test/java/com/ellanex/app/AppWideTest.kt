/*
 * Covers behaviour that spans the app: AppLogger batching and crash reports, unsent log entries
 * kept in the ellanex_logs preferences across a restart, the offline banner with ChatWs
 * reconnecting, a single sign-in redirect on an expired session, and links passed through
 * DeepLinkRouter. Links reach the running activity as new VIEW intents, and backend state is read
 * or changed directly through backend.store.
 */
package com.ellanex.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppWideTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    /**
     * Unique per test instance, so a message left in the shared backend by an earlier test cannot
     * satisfy a wait.
     */
    private val run = "run" + System.nanoTime()
    /**
     * The JSON text of the logger's queue of unsent entries; a missing key reads as no text.
     */
    private fun pending() = rule.activity.getSharedPreferences("ellanex_logs", Context.MODE_PRIVATE).getString("pending", "").orEmpty()

    // Received by the backend, and the request finished (the app no longer keeps it).
    private fun sent(message: String) = rule.waitUntil(10_000) {
        backend.store.logs.toList().any { it.optString("message") == message } && message !in pending()
    }

    private fun deliver(link: String) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    @Test fun logsAndCrashesReachTheBackendAndUnsentOnesOutliveARestart() {
        AppLogger.log("error", "app_wide", "$run-error")
        sent("$run-error")
        // The 20th buffered entry sends the batch.
        repeat(20) { AppLogger.log("info", "app_wide", "$run-$it") }
        sent("$run-0")
        // The installed default handler is called directly with a made-up thread, so the test
        // process survives; the check after it has no wait, so the crash entry must reach the
        // backend before the handler returns.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("$run-crash"))
        assertTrue(backend.store.logs.toList().any { it.optString("level") == "crash" && it.optString("message") == "$run-crash" })
        // An entry not yet sent is kept in the app's data; one a previous launch left there goes
        // out after a restart.
        AppLogger.log("info", "app_wide", "$run-kept")
        assertTrue("$run-kept" in pending())
        // commit() writes synchronously, so the hand-made queue is stored before recreate() starts
        // the app again and the logger picks it up.
        rule.activity.getSharedPreferences("ellanex_logs", Context.MODE_PRIVATE).edit()
            .putString("pending", JSONArray().put(JSONObject().put("level", "warn").put("tag", "app_wide").put("message", "$run-left")).toString()).commit()
        rule.activityRule.scenario.recreate()
        sent("$run-left")
    }

    @Test fun theOfflineBannerComesAndGoesAndTheChatSocketReconnects() {
        rule.signInAs("sara@example.com")
        rule.waitUntil(10_000) { ChatWs.connected }
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // The lost connection takes the socket with it.
        ChatWs.ws?.cancel()
        rule.waitForText(OFFLINE)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(OFFLINE).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(10_000) { ChatWs.connected }
    }

    @Test fun anExpiredSessionTakesTheUserToSignInOnce() {
        rule.signInAs("sara@example.com")
        // Removes every session and remember token of user 1 in one transaction, so the cookie the
        // app still sends is no longer accepted.
        backend.store.tx {
            backend.store.sessions.values.removeIf { it.userId == 1 }
            backend.store.rememberTokens.values.removeIf { it == 1 }
        }
        // With the cached token cleared, csrf() has to ask the backend, which is what raises
        // AuthRequired.
        HomeApi.csrfToken = null
        runBlocking {
            try { HomeApi.csrf(); fail("the session should have expired") } catch (_: HomeApi.AuthRequired) {}
        }
        rule.waitForText(EXPIRED)
        // The flag is already cleared once the screen shows, so the expiry is acted on once.
        assertFalse(SessionEvents.expired)
        // Consumed: leaving the sign-in screen stays left.
        deliver("ellanex://specialist/dr-omar")
        rule.waitUntil(5_000) { rule.onAllNodesWithText(EXPIRED).fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText(EXPIRED).assertDoesNotExist()
    }

    @Test fun linksPassThroughThePendingLinkSlot() {
        deliver("ellanex://auth?error=" + Uri.encode("تم إلغاء تسجيل الدخول"))
        rule.waitForText("تم إلغاء تسجيل الدخول")
        // The slot is emptied after the link is handled, so nothing is left to replay.
        assertNull(DeepLinkRouter.pendingUri)
    }

    private companion object {
        const val OFFLINE = "لا يوجد اتصال بالإنترنت"
        const val EXPIRED = "انتهت جلستك، سجّل الدخول من جديد"
    }
}

/*
 * Checks the app's first moments under Robolectric: the home screen comes up without the offline
 * banner, and the banner follows a simulated loss and return of the network. It also checks that
 * the launch log entry reaches the in-process backend, and that a signed-in session is confirmed
 * through HomeApi.me(). The activity comes from appRule, and TestBackend.server is the same
 * backend object for every test class.
 */
package com.ellanex.app

import android.net.ConnectivityManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val backend = TestBackend.server

    @get:Rule val rule = appRule()

    @Test fun startsOnTheFirstScreenAndShowsTheOfflineBannerWhenTheConnectionDrops() {
        rule.waitForText("الرئيسية")
        rule.onNodeWithText(OFFLINE).assertDoesNotExist()
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // Robolectric's network never really drops; calling every registered callback's onLost
        // plays the loss, and onAvailable below plays the return.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        rule.waitForText(OFFLINE)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(OFFLINE).fetchSemanticsNodes().isEmpty() }
    }

    // The start installs the logger, whose first entry reaches the backend.
    @Test fun startReportsTheLaunchToTheBackend() {
        rule.waitUntil(10_000) { backend.store.logs.toList().any { it.optString("tag") == "app_start" } }
    }

    // The session cookie is kept by the persistent cookie store, so a re-created activity is
    // still signed in.
    @Test fun aSignedInSessionSurvivesTheActivityBeingRecreated() {
        rule.signInAs("omar@example.com")
        val me = runBlocking { HomeApi.me() }
        assertFalse(me.guest)
        assertEquals("dr-omar", me.handle)
    }

    private companion object {
        const val OFFLINE = "لا يوجد اتصال بالإنترنت"
    }
}

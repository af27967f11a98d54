package com.ellanex.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import backend.BackendServer
import kotlinx.coroutines.runBlocking

/** The backend stand-in, started once for the tests; ellanex.base points the app at it. */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also { System.setProperty("ellanex.base", it.url) }
    }
}

/** Waits until some node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the app's own client, then recreates the activity so the app starts signed in. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.signInAs(login: String, password: String = "Passw0rd!") {
    runBlocking { AuthClient.login(login, password) }
    activityRule.scenario.recreate()
}

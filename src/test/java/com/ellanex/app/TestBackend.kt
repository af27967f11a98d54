package com.ellanex.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import backend.BackendServer

/** The backend stand-in, started once for the tests; ellanex.base points the app at it. */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also { System.setProperty("ellanex.base", it.url) }
    }
}

/** Waits until some node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

package com.ellanex.app

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import backend.BackendServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource

/** The backend stand-in, started once for the tests; ellanex.base points the app at it. */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also { System.setProperty("ellanex.base", it.url) }
    }
}

/**
 * Starts MainActivity for a test, as ActivityScenarioRule does. Now and then Robolectric finds no
 * window for the activity it has just started (a NullPointerException in
 * ActivityController.windowFocusChanged); the start is then made once more.
 */
class AppScenarioRule : ExternalResource() {
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun before() {
        scenario = try { ActivityScenario.launch(MainActivity::class.java) } catch (e: NullPointerException) {
            if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e
            ActivityScenario.launch(MainActivity::class.java)
        }
    }

    override fun after() = scenario.close()
}

/**
 * The compose rule's effect dispatcher. A composition's coroutine goes on on the main thread, as on
 * a device, where the main looper or the test clock, whichever comes first, runs it. It always
 * dispatches: the rule asks once, when a coroutine starts on the main thread, and a coroutine let
 * through then would go on after a fetch on Dispatchers.IO on the IO thread. TestDispatcher's
 * constructor is internal.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
private class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val queued = StandardTestDispatcher(scheduler)
    private val main = Handler(Looper.getMainLooper())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val once = AtomicBoolean()
        val run = Runnable { if (once.compareAndSet(false, true)) block.run() }
        main.post(run)
        queued.dispatch(context, run)
    }
}

/** The compose rule of each test, over [AppScenarioRule]. */
@OptIn(ExperimentalTestApi::class)
fun appRule() = AndroidComposeTestRule(AppScenarioRule(), MainThreadTestDispatcher()) { r ->
    var activity: MainActivity? = null
    r.scenario.onActivity { activity = it }
    activity!!
}

/** Does [open], then [meanwhile], while the backend holds its answers: none comes before [meanwhile] is done. */
fun BackendServer.held(open: () -> Unit, meanwhile: () -> Unit) {
    val taken = CountDownLatch(1)
    val release = CountDownLatch(1)
    Thread { store.tx { taken.countDown(); release.await() } }.start()
    taken.await()
    try { open(); meanwhile() } finally { release.countDown() }
}

/** Waits until some node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the app's own client, then recreates the activity so the app starts signed in. */
fun AndroidComposeTestRule<AppScenarioRule, MainActivity>.signInAs(login: String, password: String = "Passw0rd!") {
    runBlocking { AuthClient.login(login, password) }
    activityRule.scenario.recreate()
}

/** Signed in as [login], from the home screen through the chat list into the conversation with [name]. */
fun AndroidComposeTestRule<AppScenarioRule, MainActivity>.openConversation(login: String, name: String) {
    signInAs(login)
    waitUntil(10_000) { onAllNodesWithContentDescription("المحادثات").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("المحادثات").performClick()
    waitForText(name)
    // The list keeps its place when a conversation moves to the top, so the row is scrolled to
    // first; the tap is the row's own click, wherever the row stands by then.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
    onAllNodes(hasText(name) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    waitUntil(20_000) { onAllNodesWithContentDescription("إرفاق").fetchSemanticsNodes().isNotEmpty() }
}

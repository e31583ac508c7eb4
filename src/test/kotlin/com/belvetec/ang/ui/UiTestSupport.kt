package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.stub.ApiServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts [type] with its Compose content routed into this ComposeUiTest. The test clock moves only
 * when asked, so a running spinner doesn't keep the UI from being idle.
 */
@OptIn(ExperimentalTestApi::class)
fun <A : Activity> ComposeUiTest.launch(type: Class<A>, intent: Intent? = null): A {
    mainClock.autoAdvance = false
    // The Activity's setContent now goes to this test instead of to a scene of its own; the hook
    // is left set.
    HeadlessCompose.hook = { setContent(it) }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs main-looper work (coroutine resumptions, broadcasts) and UI frames until [done] holds. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(done: () -> Boolean = { true }) {
    // Each poll runs queued main-looper tasks and moves the clock 200 ms; waitUntil fails if done
    // is still false after 10 s.
    waitUntil(timeoutMillis = 10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeBy(200)
        done()
    }
    // Another 500 ms lets frames scheduled by the last step run.
    mainClock.advanceTimeBy(500)
}

/** Clicks [node], then lets the UI settle. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(node: SemanticsNodeInteraction) {
    node.performClick()
    // The clock does not advance on its own, so 1000 ms are moved first to let the click's effects
    // play out before polling.
    mainClock.advanceTimeBy(1000)
    settle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String) = click(onNodeWithText(text))

/**
 * Types [text] into the only text field, then moves focus on with Tab (a focused field that gets
 * disabled trips a Compose-desktop styles bug at teardown).
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(text: String) {
    // Each lookup requires exactly one node with a text action.
    onNode(hasSetTextAction()).performTextClearance()
    onNode(hasSetTextAction()).performTextInput(text)
    onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Tab) }
    mainClock.advanceTimeBy(1000)
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shows(text: String): Boolean = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** The API stand-in on loopback, with the app pointed at it. */
fun apiServer(): ApiServer = ApiServer().also { MmkvManager.encodeSettings(NkApiClient.KEY_BASE_URL, it.url) }

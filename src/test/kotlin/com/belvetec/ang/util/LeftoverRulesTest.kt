/*
 * Checks several small helpers: ISP-name translation, flag lookup from node names, hex formatting,
 * subscription card text, the progress bar manager and the bearer-token interceptor. Robolectric
 * supplies the Activity, the views and the main looper that the view-based tests need.
 */
package com.belvetec.ang.util

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.belvetec.ang.module.toHex
import com.belvetec.ang.ui.ProgressBarManager
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.openapitools.client.auth.HttpBearerAuth
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeftoverRulesTest {
    @Test fun ispNamesFlagsAndHex() {
        assertEquals("ایرانسل", ISPDetector.translateToFarsi("MTN Irancell"))
        assertEquals("مبین نت", ISPDetector.translateToFarsi("Mobin Net Co"))
        assertEquals("مخابرات", ISPDetector.translateToFarsi("Telecommunication Company of Iran"))
        // A name that is only whitespace gives "..." rather than an empty string.
        assertEquals("...", ISPDetector.translateToFarsi(" "))
        assertEquals("🇭🇰", NodeFlagResolver.flagFor("香港节点 01"))
        assertEquals("🇺🇸", NodeFlagResolver.flagFor("US-01"))
        assertEquals("🇷🇺", NodeFlagResolver.flagFor("Russia fast")) // "US" inside a word does not count
        // A name that matches no country falls back to the globe.
        assertEquals("🌐", NodeFlagResolver.flagFor("node 7"))
        // Each byte becomes two lowercase hex digits, and bytes are joined by a space: 10 gives
        // "0a", and -1 is read as unsigned and gives "ff".
        assertEquals("0a ff", byteArrayOf(10, -1).toHex())
    }

    @Test fun sokolCardsInRussian() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val views = List(3) { TextView(activity) }
        // One status line is split across three views: "5д 0ч" gives days only ("5 дней"), "(до
        // 01.02)" gives the end date, and "1/3 устр." gives devices used out of allowed.
        SokolCardFormatter.formatVipCard(views[0], views[1], views[2], "⏳ SokolFly: 5д 0ч (до 01.02) • 1/3 устр.")
        assertEquals(listOf("Осталось 5 дней", "Действует до 01.02", "Подключено: 1 из 3 устройств"), views.map { it.text.toString() })
        // Robolectric's default configuration is not night mode, so the day colours are the ones
        // checked.
        assertEquals(0xFF1E1B4B.toInt(), views[0].currentTextColor) // day palette
        // An @handle becomes a t.me link. Text with no handle gets a fixed default bot link
        // instead.
        assertEquals("https://t.me/SokolBot", SokolCardFormatter.getTgUrl("📲 @SokolBot (бот)"))
        assertEquals("https://t.me/ExampleVpnBot", SokolCardFormatter.getTgUrl("без имени"))
    }

    @Test fun progressBarShowsUpdatesAndHides() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The horizontal style is used because it can switch between indeterminate and determinate
        // progress.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        val text = TextView(activity)
        val button = Button(activity)
        val manager = ProgressBarManager(activity, bar, text, button)
        // The main looper is idled after every manager call, so any view updates it posts are
        // applied before the checks run.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        // A progress of -1 shows the bar as indeterminate and disables the button while work runs.
        manager.showProgress("Загрузка", -1); idle()
        assertTrue(bar.visibility == View.VISIBLE && bar.isIndeterminate && !button.isEnabled)
        // A real percentage makes the bar determinate, sets its value and puts the label in the
        // text view.
        manager.updateProgress("40%", 40); idle()
        assertEquals(40, bar.progress)
        assertFalse(bar.isIndeterminate)
        assertEquals("40%", text.text.toString())
        // Hiding removes both the bar and its text from layout and enables the button again.
        manager.hideProgress(); idle()
        assertTrue(bar.visibility == View.GONE && text.visibility == View.GONE && button.isEnabled)
    }

    @Test fun bearerAuthAddsTokenUnlessCallerSetOne() {
        MockWebServer().use { server ->
            server.start()
            // Two empty responses are queued, one for each call below.
            repeat(2) { server.enqueue(MockResponse()) }
            val client = OkHttpClient.Builder().addInterceptor(HttpBearerAuth("bearer", "tok")).build()
            // execute() is synchronous, so /a reaches the server before /b, and takeRequest
            // returns them in that order.
            client.newCall(Request.Builder().url(server.url("/a")).build()).execute().close()
            client.newCall(Request.Builder().url(server.url("/b")).header("Authorization", "Basic x").build()).execute().close()
            assertEquals("Bearer tok", server.takeRequest().headers["Authorization"])
            // A request that already carries an Authorization header keeps it untouched. Only /a
            // got the interceptor's "Bearer tok".
            assertEquals("Basic x", server.takeRequest().headers["Authorization"])
        }
    }
}

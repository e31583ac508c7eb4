/*
 * Walks the app from the launcher through login, dashboard and devices screens against a local API
 * server. Each screen runs in its own runComposeUiTest block. `next` carries the intent the
 * previous activity started into the block that opens the following one. `shot` writes the current
 * root composition as a PNG. The finally block clears HeadlessCompose.hook even when a step fails.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.NkVpnService
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): the API stand-in on loopback, then the launcher activity under
 * Robolectric, logging in with a demo token, connecting and opening the devices screen. Each
 * screen is written as a PNG to target/screens. Run with `mvn -B test -Dtest=AppStart`.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Relative to the working directory, and created once when the test class is instantiated.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    private fun ComposeUiTest.shot(name: String) {
        val file = File(screens, "$name.png")
        // Captures the whole root node, converts it to an AWT image and writes it with ImageIO.
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
        println("Screen written: ${file.absolutePath}")
    }

    /**
     * Needs an explicit component: the class named in the intent is loaded by name and launched
     * with that intent. An implicit intent fails on the `!!`.
     */
    private fun ComposeUiTest.open(intent: Intent): Activity =
        launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)

    @Test fun start() {
        // The token can be supplied as a system property. Otherwise a fixed value is used, and the
        // account is created for it.
        val token = System.getProperty("token", "DEMO1234")
        apiServer().use { server ->
            server.addAccount(token, "Демо", days = 30, maxDevices = 3)
            println("API stand-in on ${server.url}, access token $token")
            MmkvManager.encodeSettings("pref_health_check_host", "127.0.0.1")
            // Gives the device a fixed ANDROID_ID, so the server always sees the same device id.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "this-device")
            var next = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            try {
                runComposeUiTest {
                    val login = open(next)
                    settle()
                    shot("01-login")
                    type(token)
                    click("Войти")
                    // The login activity finishes after a successful login. The activity it
                    // started is taken as the next screen.
                    settle { login.isFinishing }
                    next = shadowOf(login).nextStartedActivity
                }
                runComposeUiTest {
                    val dashboard = open(next)
                    settle { shows("Активна") }
                    shot("02-dashboard")
                    click("Подключить")
                    // Answers the activity-for-result that the connect click started with
                    // RESULT_OK, as a user granting the VPN permission.
                    shadowOf(dashboard).receiveResult(shadowOf(dashboard).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
                    settle { shadowOf(app).peekNextStartedService() != null }
                    // Robolectric does not run a started service on its own, so the recorded
                    // intent is fed to a built NkVpnService.
                    Robolectric.buildService(NkVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
                    // Waits until the screen shows the connected state and one of three devices in
                    // use.
                    settle { shows("Подключено") && shows("1/3") }
                    shot("03-connected")
                    click("Устройства")
                    next = shadowOf(dashboard).nextStartedActivity
                }
                runComposeUiTest {
                    open(next)
                    settle { shows("это устройство") }
                    shot("04-devices")
                }
            } finally {
                HeadlessCompose.hook = null
            }
        }
    }
}

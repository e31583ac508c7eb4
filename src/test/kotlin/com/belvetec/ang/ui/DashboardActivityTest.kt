/*
 * Drives DashboardActivity against a local API server: account display, connecting and
 * disconnecting, the device limit, the theme setting, the exclusions and devices entries, per-app
 * tunnel modes, and trial sessions. `login` creates an account and stores the session, and
 * `connect` grants the VPN permission and runs the started service by hand. setUp fixes the device
 * id and health-check host. tearDown restores the default time zone, closes the server and clears
 * HeadlessCompose.hook.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.runComposeUiTest
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.service.NkVpnService
import com.belvetec.ang.stub.ApiServer
import com.belvetec.ang.stub.ShadowVpnServiceBuilder
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.os.Looper

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var account: ApiServer.Account

    @Before fun setUp() {
        server = apiServer()
        MmkvManager.encodeSettings("pref_health_check_host", "127.0.0.1")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
    }

    @After fun tearDown() {
        // Restores the JVM default zone after the test that sets a non-UTC zone.
        TimeZone.setDefault(null)
        server.close()
        HeadlessCompose.hook = null
    }

    /**
     * Logs in through the real client against the server, stores the session and returns the
     * token. `account` keeps the server-side record so tests can change it afterwards.
     */
    private fun login(maxDevices: Int = 3): String {
        account = server.addAccount("GOOD1234", "Иван", days = 30, maxDevices = maxDevices)
        val result = runBlocking { NkApiClient.login("GOOD1234") }
        NkAuthManager.saveAuth(result.token, result.user)
        return result.token
    }

    /** Connects from the dashboard: permission granted, the service started as the system does. */
    private fun ComposeUiTest.connect(activity: Activity): ShadowVpnServiceBuilder {
        click("Подключить")
        // Answers the permission activity-for-result with RESULT_OK, then feeds the recorded
        // service intent to a built NkVpnService, since Robolectric does not run it alone.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        settle { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(NkVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle { shows("Подключено") }
        return ShadowVpnServiceBuilder.last!!
    }

    @Test fun accountInfo_connectAndDisconnect() = runComposeUiTest {
        // The expiry, a nanosecond UTC time near midnight, is the next day for a user in Moscow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        login()
        // Set after login, so the date shown comes from account data the dashboard loads at
        // launch. 22:00:00.123456789 UTC plus three hours is 01:00 the next day.
        account.expiresAt = Instant.parse("2027-01-26T22:00:00.123456789Z")
        val activity = launch(DashboardActivity::class.java)
        settle { shows("Подписка до 27.01.2027") && shows("0/3") }
        // The name, its first letter as an avatar, and the active status.
        assertTrue(shows("Иван") && shows("И") && shows("Активна"))

        connect(activity)
        settle { shows("1/3") }
        // The address comes from the server's VPN config, saved as the selected profile under a
        // fixed key.
        assertEquals(listOf("10.8.0.2/32"), ShadowVpnServiceBuilder.last!!.addresses)
        assertEquals("nkvpn_primary_server", MmkvManager.getSelectServer())
        assertEquals("127.0.0.1", MmkvManager.decodeServerConfig("nkvpn_primary_server")?.server)

        click("Отключить")
        settle { shows("Отключено") && shows("Подключить") }
    }

    @Test fun deviceLimitShowsError() = runComposeUiTest {
        // A limit of one device, already taken by another device id through getVpnConfig.
        val jwt = login(maxDevices = 1)
        runBlocking { NkApiClient.getVpnConfig(jwt, "other-phone") }
        val activity = launch(DashboardActivity::class.java)
        click("Подключить")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        settle { shows("Достигнут лимит устройств: 1 из 1") }
        assertTrue(shows("Повторить"))
        // The limit error offers a retry, and no service was started.
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }

    @Test fun themeChoiceIsKept() {
        login()
        runComposeUiTest {
            launch(DashboardActivity::class.java)
            // The theme is toggled through the button's content description, after which the other
            // theme's button shows. The choice is stored as the string "true".
            click(onNodeWithContentDescription("Тёмная тема"))
            onNodeWithContentDescription("Светлая тема").assertExists()
            assertEquals("true", MmkvManager.decodeSettingsString("pref_ui_mode_night"))
        }
        runComposeUiTest {
            launch(DashboardActivity::class.java)
            // A new composition starts from the stored choice.
            onNodeWithContentDescription("Светлая тема").assertExists()
        }
    }

    @Test fun entriesAndUpdateOffer() = runComposeUiTest {
        login()
        server.versionCode = 3
        val activity = launch(DashboardActivity::class.java)
        // A server version code above the installed one makes the dashboard offer an update, and
        // the later button dismisses it.
        settle { shows("Доступно обновление") }
        click("Позже")
        assertFalse(shows("Доступно обновление"))

        click("Исключения")
        assertEquals(PerAppProxyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Opening the exclusions entry switches on both per-app routing and bypass mode.
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy", false))
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps", false))
        click("Устройства")
        assertEquals(DevicesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun splitTunnelReachesTheTunnel() {
        login()
        // Two installed packages that request INTERNET, labelled "alpha" and "beta" by taking the
        // part after the first dot.
        for (pkg in listOf("com.alpha", "com.beta")) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfter('.') }
        })
        var splitTunnel: Intent? = null
        runComposeUiTest {
            val activity = launch(DashboardActivity::class.java)
            click("Исключения")
            splitTunnel = shadowOf(activity).nextStartedActivity
        }
        runComposeUiTest {
            // Launched with the exact intent the dashboard started, so the screen gets the same
            // extras.
            launch(PerAppProxyActivity::class.java, splitTunnel)
            settle { shows("alpha") }
            click("alpha")
            click("beta")
        }
        // Bypass mode: the selected apps and this app leave the tunnel.
        runComposeUiTest {
            val activity = launch(DashboardActivity::class.java)
            val tun = connect(activity)
            // In bypass mode the tunnel disallows the selected apps plus this app, and allows
            // none.
            assertEquals(setOf("com.alpha", "com.beta", app.packageName), tun.disallowedApps.toSet())
            assertEquals(emptyList<String>(), tun.allowedApps)
            click("Отключить")
            settle { shows("Подключить") }
        }
        runComposeUiTest {
            launch(PerAppProxyActivity::class.java, splitTunnel)
            // Turns bypass mode off for the next connection.
            click("Выбранные приложения в обход VPN")
        }
        // Otherwise only the selected apps use the tunnel.
        runComposeUiTest {
            val tun = connect(launch(DashboardActivity::class.java))
            // In allow mode only the selected apps are allowed. This app is not added, and nothing
            // is disallowed.
            assertEquals(setOf("com.alpha", "com.beta"), tun.allowedApps.toSet())
            assertEquals(emptyList<String>(), tun.disallowedApps)
            click("Отключить") // no running service is left for later tests' health checks
            settle { shows("Подключить") }
        }
    }

    /** The seconds left that the trial line "⏱ Пробный доступ: m:ss" shows. */
    private fun ComposeUiTest.trialSeconds(): Int? =
        onAllNodes(hasText("Пробный доступ: ", substring = true)).fetchSemanticsNodes().firstOrNull()
            ?.config?.get(SemanticsProperties.Text)?.first()?.text?.substringAfter(": ")
            ?.split(":")?.let { (m, s) -> m.toInt() * 60 + s.toInt() }

    @Test fun trialCountsDown_loginButtonLogsOut() = runComposeUiTest {
        // A two-minute trial, 120 seconds. About 2.1 s of real time passes before launch, so the
        // first reading must fall within 110..118.
        server.trialMinutes = 2
        val trial = runBlocking { NkApiClient.emergencyInstant() }
        NkAuthManager.saveTrialAuth(trial.token, trial.durationMinutes)
        // Reopened later with no extras, as the login screen does for a stored session.
        Thread.sleep(2100)
        val activity = launch(DashboardActivity::class.java)
        settle { trialSeconds() != null }
        val left = trialSeconds()!!
        assertTrue("$left", left in 110..118)
        // Advances the main looper clock by 65 s. The countdown must then show exactly 65 fewer
        // seconds, e.g. 117 becomes 52, shown as 0:52.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        settle { trialSeconds() == left - 65 }

        // From a trial session, the login button clears the session, starts LoginActivity and
        // finishes the dashboard.
        click("Войти с токеном из Telegram")
        assertFalse(NkAuthManager.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test fun trialExpiryEndsTheSession() = runComposeUiTest {
        server.trialMinutes = 1
        val trial = runBlocking { NkApiClient.emergencyInstant() }
        NkAuthManager.saveTrialAuth(trial.token, trial.durationMinutes)
        val activity = launch(DashboardActivity::class.java)
        // 61 s passes the one-minute trial. The dashboard finishes, the session is cleared, and
        // the started activity carries session_expired set to true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        settle { activity.isFinishing }
        assertFalse(NkAuthManager.isLoggedIn())
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("session_expired", false))
    }
}

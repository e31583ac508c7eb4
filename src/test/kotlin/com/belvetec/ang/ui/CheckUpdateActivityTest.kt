/*
 * Exercises CheckUpdateActivity against a local API server reporting version name 2.0, with the
 * version code set per test. Runs cover an offered update downloaded with progress and handed to
 * the installer, the outcomes of repeated checks and the auto-check switch, and a forced update
 * that first needs install permission. setUp resets the install permission and tearDown closes the
 * server, so each test starts with permission denied and a fresh server.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stub.ApiServer
import com.belvetec.ang.ui.checkupdate.CheckUpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CheckUpdateActivityTest {
    private lateinit var server: ApiServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Compares only the latest toast, so an earlier toast with the same text does not count.
     */
    private fun toasted(text: String) = ShadowToast.getTextOfLatestToast() == text

    @Before fun setUp() {
        server = apiServer()
        server.versionName = "2.0"
        // Set false first; the test that downloads turns it on itself.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // a static, kept between tests
    }

    @After fun tearDown() {
        server.close()
        HeadlessCompose.hook = null
    }

    @Test fun checksAtOnce_downloadsWithProgressAndInstalls() = runComposeUiTest {
        server.versionCode = 2
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = launch(CheckUpdateActivity::class.java)
        settle { shows("Найдена новая версия: 2.0") }
        val progress = mutableListOf<Float?>()
        // ViewModelProvider.create on the activity returns the instance held in the activity's own
        // ViewModel store, the one the screen uses.
        val vm = ViewModelProvider.create(activity)[CheckUpdateViewModel::class]
        // An Unconfined collector records each progress value as it is emitted, until it is
        // cancelled once the install activity has started.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.downloadProgress.collect { progress += it } }
        click("Обновить сейчас")
        settle { shadowOf(app).peekNextStartedActivity() != null }
        watch.cancel()
        // At least one value must be a real fraction in (0, 1], not null and not zero.
        assertTrue(progress.any { it != null && it > 0f && it <= 1f })
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent's URI is read back through the content resolver and must match the
        // served APK byte for byte.
        val bytes = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(server.apk))
    }

    /** The menu row (the top bar shows the same title). */
    private fun androidx.compose.ui.test.ComposeUiTest.checkAgain() {
        onNode(hasText("Проверить обновления") and hasClickAction()).performClick()
        settle()
    }

    @Test fun checkOutcomes_andAutoCheckSwitch() = runComposeUiTest {
        launch(CheckUpdateActivity::class.java)
        // Launching checks at once. With no higher version code set on the server, it reports the
        // latest version via a toast and offers nothing.
        settle { toasted("Установлена последняя версия") }
        assertFalse(shows("Найдена новая версия: 2.0"))
        assertTrue(shows("v1.0 (core unavailable)"))

        click("Проверять обновления автоматически")
        // The stored default is true, so reading false proves the click saved the switch as off.
        assertFalse(MmkvManager.decodeSettingsBool("pref_auto_check_update", true))

        server.versionCode = 2
        checkAgain()
        settle { shows("Найдена новая версия: 2.0") }
        click("Позже")
        assertFalse(shows("Найдена новая версия: 2.0"))

        // With the server closed, the next check fails and the error toast appears.
        server.close()
        checkAgain()
        settle { toasted("Ошибка") }
    }

    @Test fun forcedUpdate_asksInstallPermission_thenFailedDownloadSaysSo() = runComposeUiTest {
        server.versionCode = 3
        server.forceUpdate = true
        launch(CheckUpdateActivity::class.java)
        // A forced update shows its warning and offers no postponing button.
        settle { shows("Без этого обновления приложением нельзя пользоваться.") }
        assertFalse(shows("Позже"))

        click("Обновить сейчас")
        // Without install permission, the click opens the unknown-sources settings for this
        // package instead of downloading.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.close()
        click("Обновить сейчас")
        // The download fails on the closed server: no installer is started and the offer stays on
        // screen.
        settle { toasted("Не удалось загрузить") }
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shows("Найдена новая версия: 2.0"))
    }
}

/*
 * Drives the devices screen against the local API stub. Setup saves a logged-in session through
 * NkApiClient and NkAuthManager and registers two devices on the stub account. The tests then
 * check the list, the delete flow with its confirmation dialog, going back, and the error shown
 * when loading fails. Teardown restores the default time zone, closes the stub and clears the
 * compose hook, so no state carries over between tests.
 */
package com.belvetec.ang.ui

import android.provider.Settings
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.runComposeUiTest
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.stub.ApiServer
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DevicesActivityTest {
    private lateinit var server: ApiServer
    private lateinit var account: ApiServer.Account

    @Before fun setUp() {
        server = apiServer()
        // Sets the emulated ANDROID_ID to "dev-1", the same id as the first config request below,
        // so the screen can tell which row belongs to this phone.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        account = server.addAccount("GOOD1234", "Иван", days = 30, maxDevices = 3)
        val result = runBlocking { NkApiClient.login("GOOD1234") }
        NkAuthManager.saveAuth(result.token, result.user)
        // Each config request with a new device id adds a device to the account, which gives the
        // "2 из 3" count against maxDevices = 3.
        runBlocking {
            NkApiClient.getVpnConfig(result.token, "dev-1")
            NkApiClient.getVpnConfig(result.token, "other-phone")
        }
    }

    @After fun tearDown() {
        // setDefault(null) restores the JVM's own zone after the list test has switched to Moscow.
        TimeZone.setDefault(null)
        server.close()
        HeadlessCompose.hook = null
    }

    @Test fun listMarksThisDevice_deleteAfterConfirm_back() = runComposeUiTest {
        // A nanosecond UTC time near midnight is the next day in Moscow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        // 22:12 UTC plus Moscow's three hours is 01:12, so the date shown is one day after the UTC
        // date.
        account.devices.getValue("dev-1").lastSeenAt = Instant.parse("2026-12-12T22:12:09.365032517Z")
        val activity = launch(DevicesActivity::class.java)
        settle { shows("Подключено 2 из 3") }
        assertTrue(shows("это устройство") && shows("Последний вход: 13.12.2026"))

        // Index 1 is the second row, "other-phone". The dialog names it by its last 8 characters
        // in capitals after the dots, so "er-phone" becomes "ER-PHONE".
        click(onAllNodesWithContentDescription("Удалить")[1])
        assertTrue(shows("Удалить устройство ···ER-PHONE?"))
        // Cancel must close the dialog and keep the device; only the second, confirmed delete
        // removes it.
        click("Отмена")
        assertFalse(shows("Удалить устройство ···ER-PHONE?"))
        click(onAllNodesWithContentDescription("Удалить")[1])
        click("Удалить")
        settle { shows("Подключено 1 из 3") }

        click(onNodeWithContentDescription("Назад"))
        assertTrue(activity.isFinishing)
    }

    @Test fun serverFailureShowsError() = runComposeUiTest {
        // Closing the stub before launch makes the first load fail.
        server.close()
        launch(DevicesActivity::class.java)
        settle { shows("Не удалось загрузить устройства") }
    }
}

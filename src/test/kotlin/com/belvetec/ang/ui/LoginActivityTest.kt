/*
 * Exercises the login screen against the local API stub: a refused code, token login, the stored
 * session, trial access, and the update offer with its download and install. Each test first sets
 * the stub's fields (account, trial minutes, trials left, version, apk bytes) and then launches
 * LoginActivity. It waits with settle until a text appears or the activity finishes. Login results
 * are then read back through NkAuthManager and through the next activity Robolectric recorded.
 * Teardown closes the stub and clears the compose hook.
 */
package com.belvetec.ang.ui

import android.content.Intent
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.stub.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: ApiServer

    @Before fun setUp() {
        server = apiServer()
        // This is the only account, so any other code, such as BAD12345, is refused.
        server.addAccount("GOOD1234", "Иван", days = 30, maxDevices = 3)
    }

    @After fun tearDown() {
        server.close()
        HeadlessCompose.hook = null
    }

    @Test fun wrongTokenIsRefused() = runComposeUiTest {
        launch(LoginActivity::class.java)
        // The button stays disabled while the field is empty.
        onNodeWithText("Войти").assertIsNotEnabled()
        type("BAD12345")
        click("Войти")
        settle { shows("Неверный токен или ошибка сети") }
        assertFalse(NkAuthManager.isLoggedIn())
    }

    @Test fun tokenLogin() = runComposeUiTest {
        val activity = launch(LoginActivity::class.java)
        // A pasted code with a dash keeps its 8 letters and digits; it is sent as shown, in capitals.
        type("good-1234")
        // "good-1234" loses its dash and is upper-cased to "GOOD1234", which matches the account
        // added in setUp.
        onNode(hasSetTextAction()).assertTextEquals("GOOD1234")
        click("Войти")
        settle { activity.isFinishing }
        assertTrue(NkAuthManager.isLoggedIn())
        assertEquals("Иван", NkAuthManager.getUser()?.name)
        // A successful login finishes this screen and starts DashboardActivity.
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // A stored session skips the login screen.
        val again = launch(LoginActivity::class.java)
        // The second launch finishes at once with no settle and still starts the dashboard,
        // because the session saved by the first login is still stored.
        assertTrue(again.isFinishing)
        assertEquals(DashboardActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test fun trialLogin() = runComposeUiTest {
        // The stub's 7 minutes come back as the trial_minutes extra, and the trial_jwt extra
        // equals the JWT that NkAuthManager saved.
        server.trialMinutes = 7
        val activity = launch(LoginActivity::class.java)
        click("Нет доступа к Telegram?")
        click("Получить временный доступ")
        settle { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(next.getBooleanExtra("trial", false))
        assertEquals(7, next.getIntExtra("trial_minutes", 0))
        assertEquals(NkAuthManager.getJwt(), next.getStringExtra("trial_jwt"))
        assertTrue(NkAuthManager.isTrial())
    }

    @Test fun trialRefusalShowsServerMessage() = runComposeUiTest {
        // With no trials left the stub refuses, and the screen shows the refusal text instead of
        // going on.
        server.trialsLeft = 0
        // The session_expired extra switches the screen's heading to the expired-session message.
        launch(LoginActivity::class.java, Intent().putExtra("session_expired", true))
        onNodeWithText("Сессия истекла, введите новый код").assertExists()
        click("Нет доступа к Telegram?")
        click("Получить временный доступ")
        settle { shows("Пробный доступ уже использован") }
    }

    @Test fun updateOffer_downloadsAndInstalls() = runComposeUiTest {
        // The stub announces version 2.0, which the screen offers as an update.
        server.versionCode = 2
        server.versionName = "2.0"
        val activity = launch(LoginActivity::class.java)
        settle { shows("Версия 2.0") }
        click("Скачать и установить")
        settle { shows("Загрузка завершена") }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Reads the file back through the install intent's content URI; it must match the stub's
        // apk byte for byte.
        val bytes = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(server.apk))
    }

    @Test fun forcedUpdate_failedDownloadOffersOnlyRetry() = runComposeUiTest {
        server.versionCode = 5
        // A forced update hides "Позже". After a failed download it also offers no "Пропустить",
        // only "Повторить".
        server.forceUpdate = true
        val apk = server.apk
        // An empty apk body makes the download fail. The real bytes are kept so they can be
        // restored before the retry.
        server.apk = ByteArray(0)
        launch(LoginActivity::class.java)
        settle { shows("Доступно обновление") }
        assertFalse(shows("Позже"))
        click("Скачать и установить")
        settle { shows("Не удалось загрузить обновление") }
        assertFalse(shows("Пропустить"))
        // With the bytes back, the retry completes.
        server.apk = apk
        click("Повторить")
        settle { shows("Загрузка завершена") }
    }
}

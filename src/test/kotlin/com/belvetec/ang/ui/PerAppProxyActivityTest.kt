/*
 * Tests the split-tunnel app picker, both through PerAppProxyActivity and directly through
 * WeltavexPerAppProxyViewModel. Installed apps are faked on the shadow PackageManager. The
 * selected set is read straight from the settings key pref_per_app_proxy_set. A MockWebServer
 * serves the downloadable list, whose URL serve writes into settings. Loading and downloads
 * complete asynchronously, so the tests pump the main looper until a condition holds or 10 s pass.
 * The screen test covers rows, mode switches, search, select all, clipboard import and export, and
 * download. The view-model test covers how each source updates the stored set.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PerAppProxyActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Only apps that request INTERNET are listed: "Offline" never appears. nonLocalizedLabel is
     * the label shown in the row.
     */
    private fun install(pkg: String, label: String, internet: Boolean = true) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else arrayOf()
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    private fun stored() = MmkvManager.settingsStorage.decodeStringSet("pref_per_app_proxy_set")

    private fun serve(vararg bodies: Pair<Int, String>) = MockWebServer().apply {
        bodies.forEach { (code, body) -> enqueue(MockResponse(code, Headers.headersOf(), body)) }
        start()
        // Stores the server's /proxy.txt URL as the list address, so a download requests that
        // path.
        MmkvManager.encodeSettings("pref_per_app_proxy_list_url", url("/proxy.txt").toString())
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition, then idles the main looper and sleeps 10 ms. Throws "timed out" once
     * 10 s have passed.
     */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idleMain(); Thread.sleep(10)
        }
    }

    /**
     * Matches app rows by their Checkbox role.
     */
    private val appRow = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)

    private fun ComposeUiTest.rowNames() =
        onAllNodes(appRow).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][1].text }

    private fun ComposeUiTest.menu(item: String) {
        onNodeWithContentDescription("Меню").performClick()
        onNodeWithText(item).performClick()
        // The condition returns true at once; it only idles the main looper inside the compose
        // wait. The idle and waitForIdle after it let the menu action's result reach the screen.
        waitUntil(timeoutMillis = 10_000) { idleMain(); true }
        idleMain(); waitForIdle()
    }

    @Test fun splitTunnelScreen() = runComposeUiTest {
        install("com.alpha", "Alpha"); install("com.beta", "Beta"); install("com.zeta", "Zeta")
        install("com.offline", "Offline", internet = false)
        // What the dashboard's split-tunnel action writes before opening the screen.
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.settingsStorage.encode("pref_per_app_proxy_set", setOf("com.zeta"))
        val server = serve(200 to "com.alpha\n")
        // Hands the activity's content to this test's setContent, so the node queries see the
        // screen.
        HeadlessCompose.hook = { setContent(it) }
        try {
            Robolectric.buildActivity(PerAppProxyActivity::class.java).setup()
            waitUntil(timeoutMillis = 10_000) { idleMain(); rowNames().isNotEmpty() }
            // The selected Zeta comes first, then the rest alphabetically. Offline has no INTERNET
            // permission and is absent.
            assertEquals(listOf("Zeta", "Alpha", "Beta", "Nexa VPN"), rowNames())

            onNodeWithText("Раздельное туннелирование").performClick()
            onNodeWithText("Выбранные приложения в обход VPN").performClick()
            // Both switches were on, so one click each turns both settings off.
            assertFalse(MmkvManager.decodeSettingsBool("pref_per_app_proxy", true))
            assertFalse(MmkvManager.decodeSettingsBool("pref_bypass_apps", true))

            onNodeWithText("Alpha").performClick()
            onNodeWithText("Alpha").assertIsOn()
            // Each tick is stored at once, added to the existing selection.
            assertEquals(setOf("com.zeta", "com.alpha"), stored())

            onNodeWithContentDescription("Поиск").performClick()
            // Search ignores case: "BET" matches Beta. Closing search brings back all 4 rows.
            onNode(hasSetTextAction()).performTextInput("BET")
            assertEquals(listOf("Beta"), rowNames())
            onNodeWithContentDescription("Поиск").performClick()
            assertEquals(4, rowNames().size)

            // "Выбрать все" toggles: the first use selects every row, the second clears them all.
            menu("Выбрать все")
            onAllNodes(appRow).assertAll(isOn())
            menu("Выбрать все")
            onAllNodes(appRow).assertAll(isOff())

            menu("Импорт из буфера обмена")
            assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
            Utils.setClipboard(ctx, "com.beta")
            // The clipboard list replaces the selection instead of adding to it.
            menu("Импорт из буфера обмена")
            assertEquals("Success", ShadowToast.getTextOfLatestToast())
            assertEquals(setOf("com.beta"), stored())
            onNodeWithText("Beta").assertIsOn()

            menu("Экспорт в буфер обмена")
            // The first exported line is the bypass flag, false after the switch above. The
            // package names follow, one per line.
            assertEquals("false${System.lineSeparator()}com.beta", Utils.getClipboard(ctx))

            menu("Загрузить список")
            // Waits for the "Success" toast, since the download runs in the background.
            waitUntil(timeoutMillis = 10_000) { idleMain(); ShadowToast.getTextOfLatestToast() == "Success" }
            // The downloaded "com.alpha" replaces the selection.
            assertEquals(setOf("com.alpha"), stored())
            assertEquals("/proxy.txt", server.takeRequest().url.encodedPath)
            onNodeWithText("Alpha").assertIsOn()
        } finally {
            HeadlessCompose.hook = null
            server.close()
        }
    }

    @Test fun selectionRules() {
        install("com.google.android.gms", "Services"); install("com.google.android.webview", "WebView")
        install("org.ex", "Ex"); install("org.example", "Example"); install("com.spotify.music", "Music")
        // The first download gets an empty body and the second a 404.
        val server = serve(200 to "", 404 to "")
        val vm = WeltavexPerAppProxyViewModel(ctx)
        val events = mutableListOf<String>()
        // Collects the view model's one-off messages so the test can wait on them.
        vm.viewModelScope.launch { vm.uiEvent.collect { events += it } }
        try {
            // Waits for the first app load before changing anything.
            await { !vm.isLoading.value }
            // The list includes the test's own package.
            val all = setOf("com.google.android.gms", "com.google.android.webview", "org.ex", "org.example", "com.spotify.music", ctx.packageName)

            // Select all is stored like every other change.
            vm.selectAll()
            assertEquals(all, stored())

            // Download (forced): an empty body falls back to the bundled list; Google packages
            // count whatever the list says, except WebView.
            vm.selectProxyApp()
            await { events.lastOrNull() == "Success" }
            // WebView and both org packages are left out; only these two packages are stored.
            assertEquals(setOf("com.google.android.gms", "com.spotify.music"), stored())

            // A failed download leaves the set as it was.
            vm.selectProxyApp()
            // The failure is reported as an event, and the set is left unchanged.
            await { events.lastOrNull() == "Failed to download content" }
            assertEquals(setOf("com.google.android.gms", "com.spotify.music"), stored())

            // Import (not forced): no Google rule, and whole package names only ("org.ex" is not
            // "org.example").
            Utils.setClipboard(ctx, "true\norg.example\n")
            vm.importProxyApp(); idleMain()
            assertEquals(setOf("org.example"), stored())

            // Bypass mode inverts: the set holds the loaded apps that are not in the list.
            vm.onSwitchBypassAppsChanged(true)
            // Importing the same clipboard again in bypass mode stores every loaded app except
            // org.example.
            vm.importProxyApp(); idleMain()
            assertEquals(all - "org.example", stored())
        } finally {
            server.close()
        }
    }
}

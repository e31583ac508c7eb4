/*
 * Tests the routing rules screen and RoutingSettingsViewModel against the rulesets stored through
 * MmkvManager. The screen test goes through list rendering, a drag that reorders rows, the enable
 * switch, the domain strategy, clipboard export, a preset and clipboard import, checking storage
 * after each step. The remaining tests call the view model and SettingsManager directly to cover
 * swap bounds, the preset order and refused imports.
 */
package com.belvetec.ang.ui

import android.os.Looper
import androidx.activity.compose.HeadlessCompose
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.belvetec.ang.R
import com.belvetec.ang.dto.RoutingRuleset
import com.belvetec.ang.dto.RoutingRuleset.RoutingRule
import com.belvetec.ang.dto.RoutingRuleset.RuleSet
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.Utils
import com.belvetec.ang.viewmodel.RoutingSettingsViewModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingSettingActivityTest {
    /**
     * A ruleset of type "domain" holding two lines. The screen shows it as "[domain]" and
     * "a.com,b.com", with the lines joined by a comma.
     */
    private val a = RoutingRuleset(ruleSet = RuleSet("domain", null, "a.com\nb.com"))
    /**
     * A disabled ruleset with one domain rule, "c.com".
     */
    private val b = RoutingRuleset(enabled = false, routingRule = RoutingRule("c.com"))
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun stored() = MmkvManager.decodeRoutingRulesets()

    @OptIn(ExperimentalTestApi::class)
    @Test fun listReorderToggleStrategyPresetsAndClipboard() = runComposeUiTest {
        MmkvManager.encodeRoutingRulesets(listOf(a, b))
        HeadlessCompose.hook = { setContent(it) }
        try {
            Robolectric.buildActivity(RoutingSettingActivity::class.java).setup()
            // Idles both the main looper and compose, so storage and the screen reflect the last
            // action.
            fun idle() { shadowOf(Looper.getMainLooper()).idle(); waitForIdle() }
            fun menu(item: String) {
                onNodeWithContentDescription("Ещё").performClick(); idle()
                onNodeWithText(item).performClick(); idle()
            }
            onNodeWithText("[domain]").assertExists()
            onNodeWithText("a.com,b.com").assertExists()
            onNodeWithText("c.com").assertExists()

            // Drag the first row's handle below the second: the order is stored
            onAllNodesWithContentDescription("Переместить")[0].performTouchInput {
                down(center)
                repeat(10) { moveBy(Offset(0f, 10f)); advanceEventTime(50) }
                up()
            }
            idle()
            assertEquals(listOf(b.id, a.id), stored().map { it.id })

            // The first row is now b (off): its switch turns it on
            onAllNodes(isToggleable())[0].performClick(); idle()
            assertEquals(listOf(true, true), stored().map { it.enabled })

            onNodeWithText("Стратегия доменов").performClick(); idle()
            onNodeWithText("IPOnDemand").performClick(); idle()
            // The chosen strategy is stored as its name and shown on the row.
            assertEquals("IPOnDemand", MmkvManager.decodeSettingsString("pref_routing_domain_strategy"))
            onNodeWithText("IPOnDemand").assertExists()

            menu("Экспорт правил в буфер обмена")
            // The export is a JSON array that Gson parses back to a list equal to the stored one.
            assertEquals(stored(), Gson().fromJson(Utils.getClipboard(ctx), Array<RoutingRuleset>::class.java).toList())

            menu("Импорт готовых наборов правил")
            // The global preset replaces every ruleset with a single one, so the "c.com" row
            // disappears.
            onNodeWithText("Глобальный: всё через VPN").performClick(); idle()
            assertEquals(1, stored().size)
            onNodeWithText("c.com").assertDoesNotExist()

            // An imported array replaces the list. The rule keeps enabled false, and its two
            // domain lines are shown joined by a comma.
            Utils.setClipboard(ctx, """[{"enabled":false,"routingRule":{"domain":"x.org\ny.org"}}]""")
            menu("Импорт правил из буфера обмена")
            onNodeWithText("x.org,y.org").assertExists()
            assertEquals(listOf(false), stored().map { it.enabled })
        } finally {
            HeadlessCompose.hook = null
        }
    }

    @Test fun swapIgnoresPositionsOutsideTheList() {
        MmkvManager.encodeRoutingRulesets(listOf(a, b))
        val vm = RoutingSettingsViewModel()
        // Every pair has an index outside 0..1, so each swap is ignored and the flow keeps a, b.
        for ((from, to) in listOf(-1 to 0, 0 to -1, 0 to 2, 2 to 1)) vm.swap(from, to)
        assertEquals(listOf(a, b), vm.rulesetsFlow.value)
        // A valid swap is applied and stored.
        vm.swap(1, 0)
        assertEquals(listOf(b, a), stored())
    }

    @Test fun presetPositionsChooseTheirRoutingType() {
        val names = ctx.resources.getStringArray(R.array.preset_rulesets)
        // There is one preset name per RoutingType, so preset position i corresponds to
        // entries[i].
        assertEquals(RoutingType.entries.size, names.size)
        SettingsManager.resetRoutingRulesetsFromPresets(ctx, RoutingType.entries[0])
        val white = stored().map { it.ruleSet?.domain }
        SettingsManager.resetRoutingRulesetsFromPresets(ctx, RoutingType.entries[1])
        val global = stored().map { it.ruleSet?.domain }
        // The first preset has a ruleset with a line "ru". The second holds only the local names.
        // The last check covers the second preset: every ruleset enabled and sent to "direct".
        assertTrue(white.any { it!!.lines().contains("ru") })
        assertEquals(listOf("localhost\nlocal\nlan"), global)
        assertTrue(stored().all { it.enabled && it.ruleSet?.outboundTag == "direct" })
    }

    @Test fun clipboardImportOfNonJsonChangesNothing() {
        MmkvManager.encodeRoutingRulesets(listOf(a))
        val vm = RoutingSettingsViewModel()
        // An empty string, text that is not JSON and a JSON object that is not an array are all
        // ignored, both in storage and in the flow.
        for (text in listOf("", "not json", """{"id":"x"}""")) vm.importJson(text)
        assertEquals(listOf(a), stored())
        assertEquals(listOf(a), vm.rulesetsFlow.value)
    }
}

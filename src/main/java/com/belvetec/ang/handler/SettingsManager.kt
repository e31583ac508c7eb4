package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.RoutingRuleset
import com.belvetec.ang.enums.RoutingType

/** Reads derived from the settings the settings screens write. */
object SettingsManager {
    private const val DEFAULT_SOCKS_PORT = 10808

    /** "VPN" is the default of pref_mode; any other value is proxy-only mode. */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN"

    /** The local HTTP proxy listens on the port after the SOCKS port. */
    fun getHttpPort(): Int =
        (MmkvManager.decodeSettingsString("pref_socks_port")?.toIntOrNull() ?: DEFAULT_SOCKS_PORT) + 1

    /** Replaces the routing rulesets with the preset of [type]. */
    fun resetRoutingRulesetsFromPresets(context: Context, type: RoutingType) {
        MmkvManager.encodeRoutingRulesets(presetRulesets(type))
    }

    /** The preset content: local names always go direct; the split preset also sends Russian domains direct. */
    private fun presetRulesets(type: RoutingType): List<RoutingRuleset> {
        val local = RoutingRuleset(ruleSet = RoutingRuleset.RuleSet("domain", "direct", "localhost\nlocal\nlan"))
        return when (type) {
            RoutingType.GLOBAL -> listOf(local)
            RoutingType.WHITE -> listOf(local, RoutingRuleset(ruleSet = RoutingRuleset.RuleSet("domain", "direct", "ru\nsu\nxn--p1ai")))
        }
    }
}

package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import com.belvetec.ang.dto.RoutingRuleset
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File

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

    /**
     * Copies the geo files (*.dat) shipped in the app's assets into the user asset folder, leaving
     * files already there (e.g. newer downloads) as they are.
     */
    fun initAssets(context: Context, assets: AssetManager) {
        val dir = File(Utils.userAssetPath(context))
        if (!dir.exists() && !dir.mkdirs()) return
        for (name in assets.list("").orEmpty().filter { it.endsWith(".dat") }) {
            val target = File(dir, name)
            if (target.exists()) continue
            runCatching {
                assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
            }.onFailure { LogUtil.e("com.belvetec.ang", "Failed to copy asset $name", it) }
        }
    }
}

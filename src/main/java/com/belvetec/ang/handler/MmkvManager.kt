/*
 * Keeps settings, server profiles, per-group profile lists, the selected server and routing rules
 * in three MMKV instances, with objects stored as Gson JSON. Profiles are keyed by guid in one
 * store, while another holds each group's ordered guid list, so adding and removing must touch
 * both. The instances open on first use, which needs MMKV.initialize to have run.
 */
package com.belvetec.ang.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.RoutingRuleset
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/** The app's key-value store: settings, server profiles and the selected server, over MMKV. */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val ID_SETTING = "SETTING"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    /**
     * The group's subId is appended, so group "ab" uses the key SERVER_LIST_ab.
     */
    private const val KEY_SERVER_LIST = "SERVER_LIST_"

    private val gson = Gson()
    /**
     * MULTI_PROCESS_MODE lets several processes of the app share these stores.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val profileFullStorage by lazy { MMKV.mmkvWithID(ID_PROFILE_FULL_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    val settingsStorage by lazy { MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /**
     * The list is a JSON array of guids in insertion order; a group never written gives an empty
     * list.
     */
    fun decodeServerList(subId: String): List<String> =
        mainStorage.decodeString(KEY_SERVER_LIST + subId)
            ?.let { gson.fromJson(it, Array<String>::class.java).toList() }
            ?: emptyList()

    /** Stores the profile under [guid] and lists it under [subId]. */
    fun encodeServerConfig(guid: String, config: ProfileItem, subId: String = "") {
        profileFullStorage.encode(guid, gson.toJson(config))
        // The guid is appended only if absent, so storing a profile again updates its JSON but
        // keeps its place in the list.
        val list = decodeServerList(subId)
        if (guid !in list) mainStorage.encode(KEY_SERVER_LIST + subId, gson.toJson(list + guid))
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        val json = profileFullStorage.decodeString(guid)
        // Missing, blank and unparsable JSON all give null, so callers cannot tell them apart.
        if (json.isNullOrBlank()) return null
        return runCatching { gson.fromJson(json, ProfileItem::class.java) }.getOrNull()
    }

    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsString(key: String, defaultValue: String?): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    /** A Compose state bound to a boolean setting: every change is written back. */
    @Composable
    fun rememberMmkvBool(key: String, defaultValue: Boolean): MutableState<Boolean> {
        // Keyed on key, the store is read once per key while in composition, so writes made
        // elsewhere in the meantime are not picked up.
        return remember(key) { StoredState(mutableStateOf(decodeSettingsBool(key, defaultValue))) { encodeSettings(key, it) } }
    }

    /** A Compose state bound to a string setting: every change is written back. */
    @Composable
    fun rememberMmkvString(key: String, defaultValue: String): MutableState<String> {
        return remember(key) {
            StoredState(mutableStateOf(decodeSettingsString(key, defaultValue) ?: defaultValue)) { encodeSettings(key, it) }
        }
    }

    /**
     * Reads come from the inner state. Setting value updates it for recomposition and then writes
     * it to MMKV.
     */
    private class StoredState<T>(private val state: MutableState<T>, private val write: (T) -> Unit) : MutableState<T> by state {
        override var value: T
            get() = state.value
            set(v) {
                state.value = v
                write(v)
            }
    }

    private const val KEY_ROUTING_RULESETS = "ROUTING_RULESETS"

    /** The routing rulesets in list order; empty when none were stored (or the stored text is unreadable). */
    fun decodeRoutingRulesets(): List<RoutingRuleset> =
        settingsStorage.decodeString(KEY_ROUTING_RULESETS)
            ?.let { runCatching { gson.fromJson(it, Array<RoutingRuleset>::class.java)?.toList() }.getOrNull() }
            ?: emptyList()

    /**
     * The whole list is written each time, so the stored order is the list order.
     */
    fun encodeRoutingRulesets(rulesets: List<RoutingRuleset>) {
        settingsStorage.encode(KEY_ROUTING_RULESETS, gson.toJson(rulesets))
    }

    /** Drops the profiles listed under [subId] and the list itself. */
    fun removeServerList(subId: String) {
        // Each profile is cleared before the list key, because the list is needed to find them.
        decodeServerList(subId).forEach { profileFullStorage.encode(it, null as String?) }
        mainStorage.encode(KEY_SERVER_LIST + subId, null as String?)
    }
}

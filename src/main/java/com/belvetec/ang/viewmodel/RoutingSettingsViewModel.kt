package com.belvetec.ang.viewmodel

import androidx.lifecycle.ViewModel
import com.belvetec.ang.dto.RoutingRuleset
import com.belvetec.ang.handler.MmkvManager
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/** The routing rulesets kept in [MmkvManager]; every change is stored at once. */
class RoutingSettingsViewModel : ViewModel() {
    /**
     * Seeded from storage once; store() keeps storage and this flow in step after that.
     */
    private val rulesets = MutableStateFlow(MmkvManager.decodeRoutingRulesets())
    val rulesetsFlow: StateFlow<List<RoutingRuleset>> = rulesets.asStateFlow()

    /** Reads the stored rulesets again (after they were replaced elsewhere). */
    fun reload() {
        rulesets.value = MmkvManager.decodeRoutingRulesets()
    }

    /** Swaps two positions; a position outside the list (e.g. the header's -1) changes nothing. */
    fun swap(from: Int, to: Int) {
        // A copy, so the list the flow currently holds is never changed in place.
        val list = rulesets.value.toMutableList()
        if (from !in list.indices || to !in list.indices || from == to) return
        // Swaps in one expression: list[to] is read before also writes list[from] into it.
        list[from] = list[to].also { list[to] = list[from] }
        store(list)
    }

    fun toggleEnabled(index: Int) {
        val item = rulesets.value.getOrNull(index) ?: return
        // An index outside the list returns without storing anything.
        store(rulesets.value.toMutableList().also { it[index] = item.copy(enabled = !item.enabled) })
    }

    /** Replaces the rulesets with a JSON array of them; nothing changes when [json] is not one. */
    fun importJson(json: String) {
        // Malformed JSON or a non-array returns before storing; null elements are dropped below.
        val items = runCatching { Gson().fromJson(json, Array<RoutingRuleset?>::class.java) }.getOrNull() ?: return
        // Fresh ids: the list keys its rows by id, and pasted text may repeat or omit them.
        store(items.filterNotNull().map { it.copy(id = UUID.randomUUID().toString()) })
    }

    fun exportJson(): String = Gson().toJson(rulesets.value)

    private fun store(list: List<RoutingRuleset>) {
        // Persisted before it is published, so observers only see a list that is already stored.
        MmkvManager.encodeRoutingRulesets(list)
        rulesets.value = list
    }
}

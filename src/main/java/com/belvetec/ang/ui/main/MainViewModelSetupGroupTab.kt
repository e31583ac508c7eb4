/*
 * Rebuilds the group tabs from the data source's subscriptions: it optionally clears cached group
 * data, drops per-group flows and locks for groups that no longer exist, and publishes the group
 * list and selection to the UI state. It loads the selected group first, then starts a background
 * job for the remaining groups in radial order. initialPageReady is completed once the selected
 * group is shown, or in finally on early return or failure. Failures other than cancellation are
 * logged and swallowed.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.extension.delay
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.setupGroupTabBody(forceRefresh: Boolean) {
    try {
        if (forceRefresh) {
            cacheMutex.withLock {
                groupDataCache.clear()
            }
        }

        val groups = dataSource.getSubscriptions()
            .map { GroupMapItem(it.guid, it.subscription.remarks) }

        val selectedGroup = resolveSelectedGroup(groups)
        val validGroupIds = groups.mapTo(HashSet(), GroupMapItem::id)
        // Pruning the maps by key keeps per-group flows and mutexes only for current subscription
        // ids, so entries for a removed subscription are dropped here.
        groupUiFlows.keys.retainAll(validGroupIds)
        groupServerFlows.keys.retainAll(validGroupIds)
        groupLoadMutexes.keys.retainAll(validGroupIds)

        _uiState.update { current ->
            current.copy(
                groups = groups,
                selectedGroupId = selectedGroup,
                selectedServerGuid = dataSource.getSelectServer(),
            )
        }

        groups.forEach { group ->
            mutableServerGroupState(group.id)
        }

        // With no groups, the cache is cleared and the function returns early; finally still
        // completes initialPageReady.
        if (groups.isEmpty()) {
            cacheMutex.withLock {
                groupDataCache.clear()
            }
            return
        }

        // The selected group loads on the calling coroutine before preloading starts, so it is
        // shown first.
        val selectedGroupData = loadGroup(selectedGroup, forceRefresh)
        updateGroupUi(selectedGroup, selectedGroupData)
        if (!initialPageReady.isCompleted) {
            initialPageReady.complete(Unit)
        }

        // If the selection is missing, indexOfFirst returns -1, and coerceAtLeast(0) makes index 0
        // the radial center.
        val selectedIndex = groups.indexOfFirst { it.id == selectedGroup }.coerceAtLeast(0)
        val preloadGroupIds = radialPreloadOrder(groups, selectedIndex)
        // The rest load in viewModelScope without this function waiting; ensureActive ends the
        // loop once the job is cancelled.
        preloadJob = viewModelScope.launch(preloadDispatcher) {
            preloadGroupIds.forEach { groupId ->
                ensureActive()
                // Short pause between background group loads.
                delay(32)
                updateGroupUi(groupId, loadGroup(groupId, forceRefresh))
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not caught by the generic handler below.
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.belvetec.ang", "Failed to set up group tabs", e)
    } finally {
        if (!initialPageReady.isCompleted) {
            initialPageReady.complete(Unit)
        }
    }
}

/*
 * Re-sorts servers by test results, then clears cached group data and rebuilds the group tabs with
 * forceRefresh set to true. Failures other than cancellation are logged and shown as an error
 * toast.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.sortByTestResultsAsyncBody() {
    try {
        sortByTestResultsInternal()
        // Clear cache and refresh UI
        cacheMutex.withLock {
            groupDataCache.clear()
        }
        setupGroupTab(forceRefresh = true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.belvetec.ang", "Sort by test results failed", e)
        toastError(R.string.toast_failure)
    }
}

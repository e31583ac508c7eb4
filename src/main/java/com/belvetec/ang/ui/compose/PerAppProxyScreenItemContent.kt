package com.belvetec.ang.ui.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.AppInfo

/**
 * Composes one row of the app list; clicking the row toggles the app's
 * package in the selection.
 */
internal class PerAppProxyScreenItemContent(
    private val items: List<AppInfo>,
    private val selectedPackages: Set<String>,
    private val colors: NkColorPalette,
    private val onToggleApp: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, otherwise the lookup throws.
        val item = items[index]
        AppRow(
            app = item,
            checked = item.packageName in selectedPackages,
            colors = colors,
            onCheckedChange = remember(onToggleApp, item) { { onToggleApp(item.packageName) } },
        )
    }
}

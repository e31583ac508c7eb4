package com.belvetec.ang.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.ui.compose.PerAppProxyScreen
import kotlinx.coroutines.launch

/** Split tunnel: which apps go through the VPN or bypass it. */
class PerAppProxyActivity : AppCompatActivity() {

    private val viewModel by lazy {
        ViewModelProvider.create(this, WeltavexPerAppProxyViewModelFactory(applicationContext))[WeltavexPerAppProxyViewModel::class]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            viewModel.uiEvent.collect { message ->
                Toast.makeText(this@PerAppProxyActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
        setContent {
            NkVpnTheme {
                val apps by viewModel.apps.collectAsStateWithLifecycle()
                val selected by viewModel.selectedPackages.collectAsStateWithLifecycle()
                val perAppProxy by viewModel.switchPerAppProxy.collectAsStateWithLifecycle()
                val bypassApps by viewModel.switchBypassApps.collectAsStateWithLifecycle()
                val showSearchBar by viewModel.showSearchBar.collectAsStateWithLifecycle()
                val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
                val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
                PerAppProxyScreen(
                    apps = apps,
                    selectedPackages = selected,
                    isLoading = isLoading,
                    perAppProxy = perAppProxy,
                    bypassApps = bypassApps,
                    showSearchBar = showSearchBar,
                    searchQuery = searchQuery,
                    onPerAppProxyChange = viewModel::onSwitchPerAppProxyChanged,
                    onBypassAppsChange = viewModel::onSwitchBypassAppsChanged,
                    onToggleApp = { pkg ->
                        viewModel.onAppSelectionChanged(pkg, pkg !in viewModel.selectedPackages.value)
                    },
                    onShowSearchBarChange = { show ->
                        viewModel.onShowSearchBarChanged(show)
                        if (!show) viewModel.onSearchQueryChanged("")
                    },
                    onSearchQueryChange = viewModel::onSearchQueryChanged,
                    onSelectAll = viewModel::selectAll,
                    onImport = viewModel::importProxyApp,
                    onExport = viewModel::exportProxyApp,
                    onDownload = viewModel::selectProxyApp,
                    onBack = { finish() },
                )
            }
        }
    }
}

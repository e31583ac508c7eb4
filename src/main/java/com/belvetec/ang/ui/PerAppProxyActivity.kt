package com.belvetec.ang.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

    // The view model changes its selection set in place, which its StateFlow doesn't report;
    // bumping this after each change redraws the list.
    private var changes by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            viewModel.uiEvent.collect { message ->
                Toast.makeText(this@PerAppProxyActivity, message, Toast.LENGTH_SHORT).show()
                changes++
            }
        }
        setContent {
            NkVpnTheme {
                val apps by viewModel.apps.collectAsStateWithLifecycle()
                val selected by viewModel.blacklist.collectAsStateWithLifecycle()
                val perAppProxy by viewModel.switchPerAppProxy.collectAsStateWithLifecycle()
                val bypassApps by viewModel.switchBypassApps.collectAsStateWithLifecycle()
                val showSearchBar by viewModel.showSearchBar.collectAsStateWithLifecycle()
                val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
                val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
                val selectedNow = remember(selected, changes) { selected.toSet() }
                PerAppProxyScreen(
                    apps = apps,
                    selectedPackages = selectedNow,
                    isLoading = isLoading,
                    perAppProxy = perAppProxy,
                    bypassApps = bypassApps,
                    showSearchBar = showSearchBar,
                    searchQuery = searchQuery,
                    onPerAppProxyChange = viewModel::onSwitchPerAppProxyChanged,
                    onBypassAppsChange = viewModel::onSwitchBypassAppsChanged,
                    onToggleApp = { pkg ->
                        viewModel.onAppSelectionChanged(pkg, pkg !in viewModel.blacklist.value)
                        changes++
                    },
                    onShowSearchBarChange = { show ->
                        viewModel.onShowSearchBarChanged(show)
                        if (!show) viewModel.onSearchQueryChanged("")
                    },
                    onSearchQueryChange = viewModel::onSearchQueryChanged,
                    onSelectAll = {
                        viewModel.selectAll()
                        changes++
                    },
                    onImport = viewModel::importProxyApp,
                    onExport = viewModel::exportProxyApp,
                    onDownload = viewModel::selectProxyApp,
                    onBack = { finish() },
                )
            }
        }
    }
}

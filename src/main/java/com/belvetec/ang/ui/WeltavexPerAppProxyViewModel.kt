/*
 * Keeps the state of a per-app proxy screen: the network-using apps, the set of chosen package
 * names and two mode switches, all held in flows the screen observes. The constructor reads saved
 * settings first, then loads the apps in the background so each one can be marked from the saved
 * set. Every change to the chosen set is written back to settings storage under one key. Download,
 * clipboard import and export report their outcome as text events.
 */
package com.belvetec.ang.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.AppInfo
import com.belvetec.ang.util.AppManagerUtil
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WeltavexPerAppProxyViewModel(private val context: Context) : ViewModel() {

    private val _apps = MutableStateFlow<List<AppInfo>>(emptyList())
    val apps: StateFlow<List<AppInfo>> = _apps

    private val _selectedPackages = MutableStateFlow<Set<String>>(emptySet())
    val selectedPackages: StateFlow<Set<String>> = _selectedPackages

    /**
     * These are public and mutable, so the screen can set them directly; only the two switch
     * handlers also save a switch.
     */
    val switchPerAppProxy = MutableStateFlow(false)
    val switchBypassApps = MutableStateFlow(false)
    val searchQuery = MutableStateFlow("")
    val showSearchBar = MutableStateFlow(false)
    /**
     * Starts true and turns false only after the background load has published its list; selectAll
     * and list-based selection refuse to act before that.
     */
    val isLoading = MutableStateFlow(true)

    /**
     * It has no replay or buffer, so a message emitted while nothing collects is lost, and emit
     * waits for any active collectors.
     */
    private val _uiEvent = MutableSharedFlow<String>()
    val uiEvent = _uiEvent

    init {
        // Settings must load first, because loadApps reads the selected set when it processes the
        // list.
        loadSettings()
        loadApps()
    }

    private fun loadSettings() {
        switchPerAppProxy.value = MmkvManager.settingsStorage.getBoolean("pref_per_app_proxy", false)
        switchBypassApps.value = MmkvManager.settingsStorage.getBoolean("pref_bypass_apps", false)
        // A missing saved set leaves the selection empty.
        MmkvManager.settingsStorage.decodeStringSet("pref_per_app_proxy_set")?.let {
            _selectedPackages.value = it
        }
    }

    private fun loadApps() {
        // Runs on the IO dispatcher; StateFlow values may be set from that thread.
        viewModelScope.launch(Dispatchers.IO) {
            val list = AppManagerUtil.loadNetworkAppList(context)
            // The selection marks are computed once here from the set at load time; later
            // selection changes neither re-mark nor reorder the list.
            val processedList = processApps(list, _selectedPackages.value)
            _apps.value = processedList
            isLoading.value = false
        }
    }

    /**
     * Sets each app's isSelected to 1 or 0 in place, then puts selected apps first, sorted by name
     * within each group; selected {b} over apps c, b, a gives b, a, c.
     */
    private fun processApps(apps: List<AppInfo>, selectedPackages: Set<String>): List<AppInfo> {
        apps.forEach {
            it.isSelected = if (selectedPackages.contains(it.packageName)) 1 else 0
        }
        return apps.sortedWith(
            compareByDescending<AppInfo> { it.isSelected }
                .thenBy { it.appName }
        )
    }

    fun onSwitchPerAppProxyChanged(isChecked: Boolean) {
        switchPerAppProxy.value = isChecked
        MmkvManager.settingsStorage.encode("pref_per_app_proxy", isChecked)
    }

    fun onSwitchBypassAppsChanged(isChecked: Boolean) {
        switchBypassApps.value = isChecked
        MmkvManager.settingsStorage.encode("pref_bypass_apps", isChecked)
    }

    fun onSearchQueryChanged(query: String) {
        searchQuery.value = query
    }

    fun onAppSelectionChanged(packageName: String, isSelected: Boolean) {
        // A new set each time, so the StateFlow reports the change.
        if (isSelected) {
            _selectedPackages.value = _selectedPackages.value + packageName
        } else {
            _selectedPackages.value = _selectedPackages.value - packageName
        }
        // The whole set is saved on every toggle.
        MmkvManager.settingsStorage.encode("pref_per_app_proxy_set", _selectedPackages.value)
    }

    fun onShowSearchBarChanged(show: Boolean) {
        showSearchBar.value = show
    }

    fun selectAll() {
        // While the list loads it is empty, and the toggle would clear the saved set.
        if (isLoading.value) return
        val allPackageNames = apps.value.map { it.packageName }
        // If every listed app is already chosen, the set is emptied entirely, including packages
        // not in the list; otherwise all listed apps are added.
        if (_selectedPackages.value.containsAll(allPackageNames)) {
            _selectedPackages.value = emptySet()
        } else {
            _selectedPackages.value = _selectedPackages.value + allPackageNames
        }
        MmkvManager.settingsStorage.encode("pref_per_app_proxy_set", _selectedPackages.value)
    }

    fun selectProxyApp() {
        viewModelScope.launch {
            _uiEvent.emit("Downloading content...")
            // The stored default is used when no URL setting exists.
            val url = MmkvManager.decodeSettingsString("pref_per_app_proxy_list_url", "https://raw.example/packagenamelist/master/proxy.txt").orEmpty()
            val content = Utils.getUrlContent(url)
            if (content == null) {
                _uiEvent.emit("Failed to download content")
                return@launch
            }
            // Passes force, so the Google-package rules in inProxyApps apply to downloaded lists.
            if (selectProxyApp(content, true)) {
                _uiEvent.emit("Success")
            } else {
                _uiEvent.emit("Failed to select proxy apps")
            }
        }
    }

    fun importProxyApp() {
        viewModelScope.launch {
            val content = Utils.getClipboard(context)
            if (content.isNullOrEmpty()) {
                _uiEvent.emit("Clipboard is empty")
                return@launch
            }

            // Clipboard text is matched line by line, without the forced Google-package rules.
            if (selectProxyApp(content, false)) {
                _uiEvent.emit("Success")
            } else {
                _uiEvent.emit("Failed to import proxy apps")
            }
        }
    }

    fun exportProxyApp() {
        viewModelScope.launch {
            // The first line is the bypass flag, true or false, followed by one package per line;
            // with bypass off and {a, b} this gives false, a and b on three lines.
            var lst = switchBypassApps.value.toString()
            _selectedPackages.value.forEach { key ->
                lst += System.lineSeparator() + key
            }
            Utils.setClipboard(context, lst)
            _uiEvent.emit("Success")
        }
    }

    private suspend fun selectProxyApp(content: String, force: Boolean): Boolean {
        try {
            // An empty downloaded body falls back to the bundled asset list; a missing asset fails
            // the call.
            val proxyApps = if (content.isEmpty()) {
                Utils.readTextFromAssets(context, "proxy_packagename.txt") ?: return false
            } else {
                content
            }
            // While the app list loads it is empty, and the set built from it would replace the
            // saved one.
            if (proxyApps.isEmpty() || isLoading.value) return false

            val selected = mutableSetOf<String>()
            // In bypass mode the chosen set holds the apps that are not on the list; otherwise it
            // holds the listed apps. Only apps in the loaded list can be chosen.
            if (switchBypassApps.value) {
                for (app in apps.value) {
                    if (!inProxyApps(proxyApps, app.packageName, force)) {
                        selected.add(app.packageName)
                    }
                }
            } else {
                for (app in apps.value) {
                    if (inProxyApps(proxyApps, app.packageName, force)) {
                        selected.add(app.packageName)
                    }
                }
            }
            // This replaces the previous selection rather than merging with it.
            _selectedPackages.value = selected
            MmkvManager.settingsStorage.encode("pref_per_app_proxy_set", _selectedPackages.value)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    // When forced, Google packages other than WebView always count as proxy apps
    private fun inProxyApps(proxyApps: String, packageName: String, force: Boolean): Boolean {
        if (force) {
            if (packageName == "com.google.android.webview") return false
            if (packageName.startsWith("com.google")) return true
        }
        // Each line is trimmed and compared whole, so a line " a.b " matches a.b, while a line a
        // does not match a.b.
        return proxyApps.lines().any { it.trim() == packageName }
    }
}

package com.belvetec.ang.ui.settings

/** The collapsible settings screen's name for the settings view model. */
typealias SettingsViewModel = com.belvetec.ang.viewmodel.SettingsViewModel

package com.belvetec.ang.compose

/** The flat settings screen's name for the app's ThemeManager. */
typealias ThemeManager = com.belvetec.ang.ui.compose.ThemeManager

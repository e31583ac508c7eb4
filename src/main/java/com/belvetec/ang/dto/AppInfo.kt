package com.belvetec.ang.dto

/** An installed app in the split-tunnel list; isSelected is 1 when its package is in the saved set. */
class AppInfo(
    val appName: String,
    val packageName: String,
    var isSelected: Int = 0,
)

package com.belvetec.ang.dto

/** A geo asset to fetch: its name, its download URL and whether it is a built-in (locked) one. */
data class AssetUrlItem(
    var remarks: String = "",
    var url: String = "",
    var locked: Boolean = false,
)

package com.belvetec.ang.dto

/** The outcome of an update check: a newer version to offer, none, or the error that stopped it. */
data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val isForced: Boolean = false,
    val latestVersion: String? = null,
    val changelog: String? = null,
    val downloadUrl: String? = null,
    val error: String? = null,
)

package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.update.UpdateManager

/** Compares the server's app version with the installed one. */
object UpdateCheckerManager {
    suspend fun checkForUpdate(): CheckUpdateResult = try {
        val info = NkApiClient.getAppVersion()
        if (info.versionCode > UpdateManager.getCurrentVersionCode(AngApplication.application)) {
            CheckUpdateResult(true, info.forceUpdate, info.versionName, downloadUrl = info.downloadUrl)
        } else {
            CheckUpdateResult(false, latestVersion = info.versionName)
        }
    } catch (e: Exception) {
        CheckUpdateResult(false, error = e.message ?: e.toString())
    }
}

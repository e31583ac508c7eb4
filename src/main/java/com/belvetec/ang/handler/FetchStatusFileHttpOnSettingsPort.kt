/*
 * Runs EMSGetter's HTTP status fetch on the port that SettingsManager.getHttpPort returns.
 */
package com.belvetec.ang.handler

import android.content.Context

internal suspend fun fetchStatusFileHttpOnSettingsPort(context: Context): String? =
    EMSGetter.fetchStatusFileHttp(context, SettingsManager.getHttpPort())

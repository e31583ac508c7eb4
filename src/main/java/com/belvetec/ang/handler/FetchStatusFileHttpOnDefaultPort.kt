/*
 * Runs EMSGetter's HTTP status fetch with port 0 for the given context.
 */
package com.belvetec.ang.handler

import android.content.Context

internal suspend fun fetchStatusFileHttpOnDefaultPort(context: Context): String? =
    EMSGetter.fetchStatusFileHttp(context, 0)

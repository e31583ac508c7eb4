package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.service.NkVpnService

/** Starts and stops the VPN service. */
object LauncherManager {
    /** Starts NkVpnService in its storage mode: it builds the config from the selected profile. */
    fun startService(context: Context) {
        // The argument is fixed here, so this always starts from the stored selection.
        NkVpnService.start(context, "")
    }

    fun stopService(context: Context) {
        NkVpnService.stop(context)
    }
}

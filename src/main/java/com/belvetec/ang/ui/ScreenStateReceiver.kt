/*
 * Listens for screen-off broadcasts and marks the app as locked by setting two flags reached
 * through the DashboardActivity class; other broadcast actions change nothing.
 */
package com.belvetec.ang.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent carries no action to check, so it returns without touching either flag.
        if (intent == null) return

        if (Intent.ACTION_SCREEN_OFF == intent.action) {
            // Configurar o estado indicando bloqueio de tela
            DashboardActivity.screenWasLocked = true
            DashboardActivity.isAppUnlocked = false
        }
    }
}

package com.belvetec.ang.handler

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settings changes that another screen acts on later. The server list of the version these
 * settings screens come from sets its group tabs up again when asked; this program has no group
 * tabs, so the request is only recorded.
 */
object SettingsChangeManager {
    /**
     * An AtomicBoolean, so the request can come from any thread.
     */
    private val setupGroupTab = AtomicBoolean(false)

    /** Asks for the server group tabs to be set up again (a display option changed). */
    fun makeSetupGroupTab() {
        // Setting it again before anything clears it changes nothing.
        setupGroupTab.set(true)
    }
}

package com.belvetec.ang

import android.app.Application
import com.tencent.mmkv.MMKV

/** Opens the MMKV store before any screen or the VPN service reads MmkvManager. */
class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before the first MmkvManager call; its stores open lazily on first use.
        MMKV.initialize(this)
    }

    /**
     * Set in the constructor, so the property is ready before onCreate runs.
     */
    init {
        application = this
    }

    companion object {
        /** The running app, for code that has no Context of its own. */
        lateinit var application: AngApplication
            private set
    }
}

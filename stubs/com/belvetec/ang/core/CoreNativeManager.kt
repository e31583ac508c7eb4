// Plain stand-in for com.belvetec.ang.core.CoreNativeManager, the front of the app's native proxy
// core library, which can't be had for this build: there is no core, so it reports no version.
package com.belvetec.ang.core

object CoreNativeManager {
    fun getLibVersion(): String = "core unavailable"
}

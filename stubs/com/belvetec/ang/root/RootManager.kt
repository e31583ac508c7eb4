// Stand-in for the app's root access (su on a rooted Android device), which can't be had here:
// every request is refused, so the cached answer is always "no root".
package com.belvetec.ang.root

object RootManager {
    @Volatile
    private var granted = false

    /** The answer of the last request, without asking again. */
    fun cachedRoot(): Boolean = granted

    /** Asks for root; refused here. */
    fun requestRoot(): Boolean {
        granted = false
        return granted
    }
}

// Stand-in for androidx.core.view.WindowCompat (Android-only AAR), handed on to the platform Window.
package androidx.core.view

import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        // Always calls the API 30 platform method, unlike WindowCompat, which falls back on older
        // levels.
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}

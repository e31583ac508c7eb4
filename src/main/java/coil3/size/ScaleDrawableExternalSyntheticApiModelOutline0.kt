/*
 * Static pass-through methods that forward calls to view, autofill, file-system exception and
 * resource-loader APIs. Each wrapper hands its arguments to the target unchanged and returns the
 * target's result, keeping no state of its own.
 */
package coil3.size

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import java.nio.file.FileSystemException
import java.nio.file.FileSystemLoopException

// Static wrappers around platform APIs that are only present on newer API levels.
object ScaleDrawableExternalSyntheticApiModelOutline0 {
    /**
     * Has an empty body, so a call does nothing; the same holds for the two methods after it.
     */
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpAlternate() {
    }

    @JvmStatic
    fun noOpFallback() {
    }

    @JvmStatic
    fun setKeyboardNavigationCluster(layout: AppBarLayout, enabled: Boolean) {
        // Passes the flag straight to the layout without checking or storing it.
        layout.setKeyboardNavigationCluster(enabled)
    }

    @JvmStatic
    fun getAutofillId(layout: TextInputLayout): AutofillId? {
        // Returns the layout's id as is, which may be null.
        return layout.getAutofillId()
    }

    @JvmStatic
    fun setDefaultFocusHighlightEnabled(view: NavigationBarItemView, enabled: Boolean) {
        view.setDefaultFocusHighlightEnabled(enabled)
    }

    @JvmStatic
    fun setImportantForAutofill(layout: TextInputLayout, mode: Int) {
        // The mode is not validated here; the layout receives exactly the given value.
        layout.setImportantForAutofill(mode)
    }

    @JvmStatic
    fun onProvideAutofillStructure(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
        // Structure and flags are forwarded unchanged to the layout.
        layout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun onProvideAutofillVirtualStructure(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
        layout.onProvideAutofillVirtualStructure(structure, flags)
    }

    @JvmStatic
    fun newFileSystemException(message: String): FileSystemException {
        // Builds the exception and returns it without throwing, so the caller decides whether to
        // throw.
        return FileSystemException(message)
    }

    @JvmStatic
    fun newFileSystemLoopException(message: String): FileSystemLoopException {
        return FileSystemLoopException(message)
    }

    @JvmStatic
    fun newResourcesLoader(): ResourcesLoader {
        // Creates a new loader on every call; nothing is cached.
        return ResourcesLoader()
    }
}

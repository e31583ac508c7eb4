/*
 * Every method launches its view changes in a new coroutine on the main dispatcher, so callers on
 * any thread can use it. showProgress reveals the bar and text and disables the optional button,
 * updateProgress changes only text and value, and hideProgress hides both views, resets them and
 * re-enables the button.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Shows, updates and hides a progress bar with its status text
class ProgressBarManager(
    private val activity: Activity,
    private val progressBar: ProgressBar,
    private val progressText: TextView,
    private val actionButton: Button? = null
) {

    /**
     * A negative progress, such as -1, makes the bar indeterminate instead of setting a value.
     */
    fun showProgress(message: String = "", progress: Int = 0) {
        CoroutineScope(Dispatchers.Main).launch {
            progressBar.visibility = View.VISIBLE
            progressText.visibility = View.VISIBLE
            progressText.text = message

            // Set progress value
            if (progress >= 0) {
                progressBar.isIndeterminate = false
                progressBar.progress = progress
            } else {
                // Show as indeterminate progress
                progressBar.isIndeterminate = true
            }

            // The button stays disabled until hideProgress runs.
            actionButton?.isEnabled = false
        }
    }

    /**
     * Never changes visibility, so it shows nothing unless showProgress ran first; a negative
     * progress leaves the bar's mode and value unchanged.
     */
    fun updateProgress(message: String, progress: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            if (progress >= 0) {
                progressBar.isIndeterminate = false
                progressBar.progress = progress
            }
            progressText.text = message
        }
    }

    fun hideProgress() {
        CoroutineScope(Dispatchers.Main).launch {
            progressBar.visibility = View.GONE
            progressText.visibility = View.GONE

            // Reset progress bar
            progressBar.isIndeterminate = false
            progressBar.progress = 0
            progressText.text = ""

            // Re-enable action button
            actionButton?.isEnabled = true
        }
    }
}

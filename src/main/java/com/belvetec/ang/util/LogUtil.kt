/*
 * Passes each message and optional throwable to android.util.Log unchanged, under the caller's
 * tag.
 */
package com.belvetec.ang.util

import android.util.Log

/** Thin logging front over android.util.Log. */
object LogUtil {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}

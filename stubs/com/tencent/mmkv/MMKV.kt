// Stand-in for MMKV (Tencent's native key-value store, which can't load on the JVM): the members
// this app calls, persisted for real in one SharedPreferences file per store id.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapID: String) {

    // Looked up on each call, so a store outlives a new Application (as between Robolectric tests).
    private val prefs: SharedPreferences
        get() = checkNotNull(context) { "MMKV.initialize() was not called" }
            .getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Set<String>?): Boolean = prefs.edit().putStringSet(key, value).commit()

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? =
        runCatching { prefs.getString(key, defaultValue) }.getOrDefault(defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        runCatching { prefs.getBoolean(key, defaultValue) }.getOrDefault(defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = decodeBool(key, defaultValue)

    fun decodeStringSet(key: String): Set<String>? =
        runCatching { prefs.getStringSet(key, null) }.getOrNull()

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        // The mode is ignored, so MULTI_PROCESS_MODE gives no cross-process sharing, unlike MMKV.
        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = MMKV(mmapID)
    }
}

package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Utils {
    /** The folder that holds user-supplied assets (geo files and the like). */
    fun userAssetPath(context: Context?): String {
        // Prefers external app storage and falls back to an internal app dir; an empty string when
        // there is no context.
        val dir = context?.getExternalFilesDir("assets") ?: context?.getDir("assets", Context.MODE_PRIVATE) ?: return ""
        return dir.absolutePath
    }

    /** The body of a GET on [url], fetched off the main thread. */
    suspend fun getUrlContent(url: String): String? = withContext(Dispatchers.IO) {
        // 15 s connect and read timeout; any failure, including a non-2xx status, gives null.
        runCatching { HttpUtil.getUrlContentWithUserAgent(url, null, 15_000) }.getOrNull()
    }

    fun getClipboard(context: Context): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty string when there is no clip or its first item holds no text.
        return cm.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
    }

    fun setClipboard(context: Context, content: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(null, content))
    }

    /** Text of an asset file, or null when it can't be read. */
    fun readTextFromAssets(context: Context, fileName: String): String? =
        runCatching { context.assets.open(fileName).bufferedReader().use { it.readText() } }.getOrNull()
}

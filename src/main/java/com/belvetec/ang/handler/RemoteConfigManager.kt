/*
 * Fetches a JSON object config from a fixed list of URLs, stores the raw text under one settings
 * key, and answers later reads from that stored copy. The cached accessors therefore see whatever
 * refresh last stored successfully.
 */
package com.belvetec.ang.handler

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.util.HttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RemoteConfigManager {
    private const val SETTING_KEY = "pref_remote_config_json"
    private const val TIMEOUT_MILLIS = 7_000
    private val urls = listOf(
        "https://config-a.example/v2ray.json",
        "https://config-b.example/v2ray.json",
        "https://config-c.example/v2ray.json",
    )

    /**
     * Reads and parses the stored text again on every call, so it returns null when nothing is
     * stored or the text is not a JSON object.
     */
    fun cachedJson(): JsonObject? =
        parseObject(MmkvManager.decodeSettingsString(SETTING_KEY))

    fun cachedField(name: String): JsonElement? = cachedJson()?.get(name)

    /**
     * Objects, arrays and JSON null give null here instead of throwing from asString.
     */
    fun cachedText(name: String): String? = cachedField(name)
        ?.takeIf { it.isJsonPrimitive }
        ?.asString

    // Tries each source in turn; falls back to the last stored config.
    suspend fun refresh(): JsonObject? = withContext(Dispatchers.IO) {
        for (url in urls) {
            try {
                val content = HttpUtil.getUrlContentWithUserAgent(url, null, TIMEOUT_MILLIS)
                // A response that does not parse or is not a JSON object is skipped without being
                // stored.
                val json = parseObject(content) ?: continue
                // The object is returned only after it has been stored; if storing reports
                // failure, the next URL is tried.
                if (MmkvManager.encodeSettings(SETTING_KEY, content)) return@withContext json
            } catch (e: Exception) {
                Log.w("com.belvetec.ang", "Remote config unavailable: $url", e)
            }
        }
        cachedJson()
    }

    /**
     * Parse errors become null, so malformed text is treated the same as absent text.
     */
    private fun parseObject(json: String?): JsonObject? = try {
        json?.let(JsonParser::parseString)?.takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) {
        null
    }
}

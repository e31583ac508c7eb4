/*
 * Works out which provider the device's connection goes through and returns a Persian display name
 * for it, or "..." when it cannot tell. detectISP lets one caller at a time run a detection under
 * a mutex; callers that arrive meanwhile wait on that run's deferred result. When USE_CACHE is on,
 * a found name is kept in a volatile cache. A detection runs two lookups at once: provider-name
 * APIs, whose text is normalized and matched against ISP_MAP, and public-IP services, whose
 * address is checked against CIDR ranges parsed once into NetworkRange values. The API answer is
 * preferred, and all HTTP goes through one shared OkHttp client whose callbacks are bridged into
 * coroutines.
 */
package com.belvetec.ang.util

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object ISPDetector {
    private const val TAG = "CFGM"

    /**
     * Written and read from IO threads by detectISP, so it is volatile; it is set only when
     * USE_CACHE is true and the result is not "...", and clearCache resets it.
     */
    @Volatile
    private var cachedISP: String? = null
    /**
     * Controls both reading and writing cachedISP; turning it off leaves any cached value in place
     * but unused until it is turned on again.
     */
    var USE_CACHE = false
    private const val USER_AGENT = "Mozilla/5.0 (Android; Mobile)"

    /**
     * Used per call as the OkHttp connect, read and write limits, and also as the overall wait for
     * the first API answer in detectViaAPI.
     */
    internal val HTTP_TIMEOUT = 6.toDuration(DurationUnit.SECONDS)
    internal val IP_CHECK_TIMEOUT = 3.toDuration(DurationUnit.SECONDS)
    /**
     * How long a caller that lost the tryLock race waits for the running detection before giving
     * up with "...".
     */
    internal val CACHE_WAIT_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)
    private val CACHE_POLL_INTERVAL = 50.toDuration(DurationUnit.MILLISECONDS)

    /**
     * Connection retries are off, so a failed connection surfaces as an error for that service
     * instead of being retried within the timeouts.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(HTTP_TIMEOUT.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .readTimeout(HTTP_TIMEOUT.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .writeTimeout(HTTP_TIMEOUT.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * fetchAndTranslate parses the response as JSON only for a URL containing "freeipapi"; every
     * other entry's body is used as plain text.
     */
    internal val ISP_APIS = listOf(
        "https://freeipapi.com/api/json",
        "http://ip-api.com/line/?fields=isp"
    )

    /**
     * Each service is expected to return the caller's public address as a bare text body;
     * getPublicIP queries all of them at once.
     */
    internal val IP_SERVICES = listOf(
        "https://ip4you.ir/ip",
        "https://api.ipify.org",
        "https://api.ip.sb/ip",
        "https://icanhazip.com"
    )

    /**
     * Keys are uppercase with no spaces to match the normalized input. lookupISP tests them as
     * substrings in this declaration order, so an entry listed earlier wins over a later one it
     * contains or overlaps, and more specific names must stay above shorter ones.
     */
    private val ISP_MAP = mapOf(
        "MTNIRANCELL" to "ایرانسل",
        "IRANCELL" to "ایرانسل",
        "IRANCELLSERVICEANDDCOMUNICATIONCOMPANY" to "ایرانسل",
        "MCI" to "همراه اول",
        "HAMRAHAVAL" to "همراه اول",
        "HAMRAH" to "همراه اول",
        "MOBILECOMMUNICATIONCOMPANY" to "همراه اول",
        "TELECOMMUNICATIONCOMPANYOFIRAN" to "مخابرات",
        "COMMUNICATIONCOMPANYOFIRAN" to "همراه اول",
        "RIGHTEL" to "رایتل",
        "RIGTEL" to "رایتل",
        "SHATEL" to "شاتل",
        "PARSONLINE" to "پارس آنلاین",
        "ASIATECH" to "آسیاتک",
        "HIWEB" to "های وب",
        "AFRANET" to "افرانت",
        "MOBINNET" to "مبین نت",
        "TCI" to "مخابرات",
        "GOOGLE" to "گوگل",
        "CLOUDFLARE" to "کلودفلیر",
        "AMAZON" to "آمازون",
        "AWS" to "آمازون",
        "MICROSOFT" to "مایکروسافت",
        "AZURE" to "مایکروسافت"
    )

    /**
     * A CIDR block held as raw address bytes plus a same-length mask; 4 bytes for IPv4, 16 for
     * IPv6.
     */
    data class NetworkRange(
        val isIPv6: Boolean,
        val network: ByteArray,
        val mask: ByteArray
    ) {
        fun contains(ipBytes: ByteArray): Boolean {
            if (ipBytes.size != network.size) return false
            return ipBytes.indices.all { i ->
                (ipBytes[i].toInt() and mask[i].toInt()) == (mask[i].toInt() and network[i].toInt())
            }
        }

        // Overridden because the data class default would compare the ByteArrays by reference;
        // contentEquals compares their bytes.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as NetworkRange
            if (isIPv6 != other.isIPv6) return false
            if (!network.contentEquals(other.network)) return false
            if (!mask.contentEquals(other.mask)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = isIPv6.hashCode()
            result = 31 * result + network.contentHashCode()
            result = 31 * result + mask.contentHashCode()
            return result
        }

        companion object {
            /**
             * Any failure, such as a missing slash (parts[1] out of bounds), a non-numeric prefix,
             * an unparsable address or a prefix too long for the mask array, yields null;
             * PARSED_IP_RANGES silently drops those entries.
             */
            fun parse(cidr: String): NetworkRange? {
                return try {
                    val parts = cidr.split("/")
                    val prefixLength = parts[1].toInt()
                    val addr = InetAddress.getByName(parts[0])
                    val addrBytes = addr.address
                    val maskBytes = createMask(addrBytes.size, prefixLength)
                    NetworkRange(
                        isIPv6 = addrBytes.size == 16,
                        network = addrBytes,
                        mask = maskBytes
                    )
                } catch (e: Exception) {
                    null
                }
            }

            /**
             * Fills whole 0xFF bytes for each 8 bits, then one partial byte. Example: size 4 and
             * prefix 14 give FF, then 6 remaining bits, 0xFF shl 2 = 0x3FC, which toByte keeps as
             * 0xFC, so the mask is FF.FC.00.00.
             */
            private fun createMask(size: Int, prefixLength: Int): ByteArray {
                val mask = ByteArray(size)
                var bits = prefixLength
                var byteIndex = 0
                while (bits >= 8) {
                    mask[byteIndex++] = 0xFF.toByte()
                    bits -= 8
                }
                if (bits > 0) {
                    mask[byteIndex] = (0xFF shl (8 - bits)).toByte()
                }
                return mask
            }
        }
    }

    /**
     * Some blocks appear under more than one name; checkIPAgainstRanges returns the first name in
     * this declaration order whose list matches.
     */
    private val ISP_IP_RANGES = mapOf(
        "ایرانسل" to listOf(
            "5.116.0.0/14", "5.120.0.0/13", "31.14.0.0/15", "37.44.0.0/16",
            "37.156.0.0/15", "46.224.0.0/14", "78.38.0.0/15", "85.185.0.0/16",
            "91.184.0.0/15", "94.182.0.0/15", "109.109.0.0/16", "188.215.128.0/18",
            "2a01:5ec0::/32", "2a01:5ec0:1000::/36", "2a01:5ec0:2000::/36",
            "2a01:5ec0:3000::/36", "2a01:5ec0:4000::/36", "2a01:5ec0:5000::/36",
            "2a01:5ec0:6000::/36", "2a01:5ec0:7000::/36", "2a01:5ec0:8000::/36"
        ),
        "همراه اول" to listOf(
            "2.180.0.0/16", "5.112.0.0/13", "31.2.0.0/16", "31.40.0.0/16",
            "46.225.0.0/16", "78.38.0.0/16", "80.191.0.0/16", "85.133.0.0/16",
            "85.185.0.0/16", "93.40.0.0/16", "94.182.0.0/16", "109.109.0.0/17",
            "2a00:1a28::/32", "2a00:1a28:1000::/36", "2a00:1a28:2000::/36",
            "2a00:1a28:3000::/36", "2a00:1a28:4000::/36", "2a00:1a28:5000::/36",
            "2001:1438::/32", "2001:1438:1000::/36", "2001:1438:2000::/36"
        ),
        "رایتل" to listOf(
            "31.170.0.0/15", "94.182.0.0/15", "185.10.72.0/22", "185.78.156.0/22",
            "2a01:7a40::/32", "2a01:7a40:1000::/36", "2a01:7a40:2000::/36",
            "2a01:7a40:3000::/36", "2a01:7a40:4000::/36"
        ),
        "شاتل" to listOf(
            "5.232.0.0/14", "46.100.0.0/15", "78.110.192.0/19", "79.127.0.0/16",
            "89.187.0.0/16", "94.101.128.0/20", "94.101.240.0/20", "185.10.72.0/24",
            "2a01:57a0::/32", "2a01:57a0:1000::/36", "2a01:57a0:2000::/36",
            "2a01:57a0:3000::/36", "2a01:57a0:4000::/36", "2a01:57a0:5000::/36"
        ),
        "پارس آنلاین" to listOf(
            "46.209.0.0/16", "91.99.0.0/16", "188.136.0.0/16", "2a01:9e00::/32",
            "2a01:9e00:1000::/36", "2a01:9e00:2000::/36", "2a01:9e00:3000::/36",
            "2a01:9e00:4000::/36"
        ),
        "آسیاتک" to listOf(
            "46.43.0.0/16", "78.157.0.0/16", "82.99.192.0/18", "2a01:57c0::/32",
            "2a01:57c0:1000::/36", "2a01:57c0:2000::/36", "2a01:57c0:3000::/36",
            "2a01:57c0:4000::/36"
        ),
        "های وب" to listOf(
            "46.102.0.0/16", "94.182.0.0/16", "185.10.72.0/24", "2a0a:3a40::/29",
            "2a0a:3a40:1000::/36", "2a0a:3a40:2000::/36", "2a0a:3a40:3000::/36",
            "2a0a:3a40:4000::/36", "2a0a:3a40:5000::/36"
        ),
        "افرانت" to listOf(
            "46.34.160.0/19", "78.38.0.0/17", "188.75.0.0/16", "2a01:4f20::/32",
            "2a01:4f20:1000::/36", "2a01:4f20:2000::/36", "2a01:4f20:3000::/36",
            "2a01:4f20:4000::/36"
        ),
        "مبین نت" to listOf(
            "46.224.0.0/14", "62.102.128.0/18", "78.110.192.0/20", "2a01:3d30::/32",
            "2a01:3d30:1000::/36", "2a01:3d30:2000::/36", "2a01:3d30:3000::/36",
            "2a01:3d30:4000::/36"
        ),
        "مخابرات" to listOf(
            "2.180.0.0/16", "2.184.0.0/13", "77.237.160.0/19", "80.191.0.0/16",
            "2a00:1a30::/32", "2a00:1a30:1000::/36", "2a00:1a30:2000::/36",
            "2a00:1a30:3000::/36", "2a00:1a30:4000::/36", "2a00:1a30:5000::/36",
            "2001:1478::/32", "2001:1478:1000::/36", "2001:1478:2000::/36"
        )
    )

    /**
     * Parsed on first use only, so bad entries cost nothing until a range check actually runs.
     */
    private val PARSED_IP_RANGES: Map<String, List<NetworkRange>> by lazy {
        ISP_IP_RANGES.mapValues { (_, ranges) ->
            ranges.mapNotNull { NetworkRange.parse(it) }
        }
    }

    fun clearCache() {
        cachedISP = null
    }

    /**
     * Held only by the caller that is running performDetection; tryLock never suspends, so others
     * go straight to waiting on detectionInProgress.
     */
    private val detectionMutex = Mutex()
    /** The result of the detection that runs now; each detection gets its own. */
    @Volatile
    private var detectionInProgress = CompletableDeferred<String>()

    /**
     * Returns a name from ISP_MAP or ISP_IP_RANGES, or "..." on failure or timeout. All work runs
     * on Dispatchers.IO.
     */
    suspend fun detectISP(context: Context): String {
        return withContext(Dispatchers.IO) {
            if (USE_CACHE) {
                cachedISP?.let { return@withContext it }
            }

            if (detectionMutex.tryLock()) {
                // A fresh deferred is published before the work starts, so waiters await this run
                // rather than an earlier, already completed one.
                val detection = CompletableDeferred<String>().also { detectionInProgress = it }
                try {
                    val result = performDetection()
                    if (USE_CACHE && result != "...") {
                        cachedISP = result
                    }
                    detection.complete(result)
                    return@withContext result
                } catch (e: Exception) {
                    // Completing the deferred even on failure keeps waiters from blocking until
                    // their own timeout.
                    detection.complete("...")
                    return@withContext "..."
                } finally {
                    // Unlocking in finally frees the next caller whether detection returned or
                    // threw.
                    detectionMutex.unlock()
                }
            } else {
                // Another caller is already detecting; wait for its result
                val detection = detectionInProgress
                // Waiters do not write the cache; only the lock holder does.
                return@withContext try {
                    withTimeout(CACHE_WAIT_TIMEOUT) {
                        detection.await()
                    }
                } catch (e: TimeoutCancellationException) {
                    "..."
                }
            }
        }
    }

    /**
     * Both lookups start at once, so the total time is roughly that of the slower one rather than
     * their sum. The range result is used only when the API result is "...".
     */
    private suspend fun performDetection(): String = coroutineScope {
        val apiDeferred = async { detectViaAPI() }
        val ipRangeDeferred = async { detectViaIPRange() }
        val apiResult = apiDeferred.await()
        val ipResult = ipRangeDeferred.await()
        when {
            apiResult != "..." -> {
                apiResult
            }
            ipResult != "..." -> {
                ipResult
            }
            else -> {
                "..."
            }
        }
    }

    private suspend fun detectViaIPRange(): String {
        val publicIP = getPublicIP() ?: return "..."
        return checkIPAgainstRanges(publicIP)
    }

    /**
     * Returns the first translated answer, or "..." if none arrives within HTTP_TIMEOUT.
     */
    private suspend fun detectViaAPI(): String = coroutineScope {
        // All providers are queried at once; the first answer wins
        val result = Channel<String>(capacity = 1)
        // The channel buffers one value and trySend never suspends, so the first successful
        // response fills it and later ones are dropped.
        val jobs = ISP_APIS.map { url ->
            async {
                try {
                    withTimeout(HTTP_TIMEOUT.inWholeMilliseconds) {
                        val response = fetchAndTranslate(url)
                        response?.let {
                            result.trySend(it)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "❌ API ERROR: $url -> ${e.message}")
                }
            }
        }

        try {
            withTimeout(HTTP_TIMEOUT) {
                val value = result.receive()
                // Once a value is taken, the other requests are cancelled, and through
                // executeAsync their OkHttp calls are cancelled too.
                jobs.forEach { it.cancel() }
                value
            }
        } catch (e: TimeoutCancellationException) {
            "..."
        } finally {
            // Closing makes any late trySend fail quietly instead of buffering a value nobody
            // reads.
            result.close()
        }
    }

    /**
     * Returns null for a non-success status or an empty body, so that provider contributes
     * nothing; otherwise it returns the translated name.
     */
    private suspend fun fetchAndTranslate(url: String): String? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Cache-Control", "no-cache")
            .build()

        val response = httpClient.newCall(request).executeAsync()

        val body = response.body?.string()
        if (response.isSuccessful && !body.isNullOrEmpty()) {
            response.closeQuietly()
            // For the JSON provider, "isp" is preferred and "asnOrganization" is the fallback. If
            // the JSON cannot be parsed, the raw body is translated instead.
            val ispText = if (url.contains("freeipapi")) {
                try {
                    val json = JSONObject(body)
                    val isp = json.optString("isp")
                    if (isp.isNotEmpty()) isp else json.optString("asnOrganization")
                } catch (e: Exception) {
                    body
                }
            } else {
                body
            }
            return translateToFarsiOptimized(ispText)
        }
        response.closeQuietly()
        return null
    }
    /**
     * Bridges OkHttp's callback API to a suspend call. Cancelling the coroutine cancels the
     * underlying Call, so abandoned requests stop using the connection.
     */
    private suspend fun Call.executeAsync(): Response {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                cancel()
            }
            enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }
            })
        }
    }

    /**
     * Same first-answer-wins race as detectViaAPI, but with the shorter IP_CHECK_TIMEOUT. It
     * yields the trimmed body text, or null if no service answers in time.
     */
    private suspend fun getPublicIP(): String? = coroutineScope {
        val result = Channel<String?>(capacity = 1)
        val jobs = IP_SERVICES.map { url ->
            async {
                try {
                    withTimeout(IP_CHECK_TIMEOUT.inWholeMilliseconds) {
                        val request = Request.Builder()
                            .url(url)
                            .header("User-Agent", USER_AGENT)
                            .build()
                        val response = httpClient.newCall(request).executeAsync()

                        response.use {
                            if (it.isSuccessful) {
                                val ip = it.body?.string()?.trim()
                                if (!ip.isNullOrEmpty()) {
                                    result.trySend(ip)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "❌ IP service failed: $url -> ${e.message}")
                }
            }
        }

        try {
            withTimeout(IP_CHECK_TIMEOUT) {
                val ip = result.receive()
                jobs.forEach { it.cancel() }
                ip
            }
        } catch (e: TimeoutCancellationException) {
            null
        } finally {
            result.close()
        }
    }

    private fun checkIPAgainstRanges(ip: String): String {
        // A colon marks the address as IPv6, so only ranges of the same family are tested.
        val isIPv6 = ip.contains(":")

        // Text that InetAddress cannot turn into bytes gives "..." without checking any range.
        val ipBytes = getInetAddressBytes(ip) ?: return "..."

        for ((isp, ranges) in PARSED_IP_RANGES) {
            if (ranges.any { it.isIPv6 == isIPv6 && it.contains(ipBytes) }) {
                return isp
            }
        }
        return "..."
    }

    private fun getInetAddressBytes(ip: String): ByteArray? {
        return try {
            InetAddress.getByName(ip).address
        } catch (e: Exception) {
            null
        }
    }

    fun translateToFarsi(isp: String): String {
        return translateToFarsiOptimized(isp)
    }

    /**
     * Looks for a nested provider name. Text inside parentheses wins if it is longer than 3
     * characters. Example: "Edge (ABCD)" gives "ABCD". With no "(", the whole text counts, so any
     * input longer than 3 characters comes back unchanged. Otherwise it tries the part after the
     * first "-", e.g. "A-B" gives "B", then the part after "via", and returns null if all are
     * blank.
     */
    private fun extractInnerProvider(text: String): String? {
        val afterParen = text.substringAfter("(", text)
        val inParen = if (afterParen.contains(")")) {
            afterParen.substringBefore(")")
        } else {
            afterParen
        }

        if (inParen.length > 3) {
            return inParen
        }

        val afterDash = text.substringAfter("-", text).trim()
        if (afterDash.isNotBlank()) {
            return afterDash
        }

        val afterVia = text.substringAfter("via", "").trim()
        return afterVia.ifBlank { null }
    }

    /**
     * Strips all whitespace and uppercases with Locale.ROOT so keys match regardless of device
     * locale. Example: "Hi Web" becomes "HIWEB".
     */
    private fun translateToFarsiOptimized(isp: String): String {
        if (isp.isBlank()) {
            return "..."
        }
        val normalized = Pattern.compile("\\s").matcher(isp).replaceAll("").uppercase(Locale.ROOT)
        val cloudProviders = setOf("GOOGLE", "CLOUDFLARE")
        // Only an exact match with one of the two cloud names triggers the inner-provider lookup;
        // other inputs go straight to lookupISP.
        if (normalized in cloudProviders) {
            val inner = extractInnerProvider(isp)
            if (inner != null) {
                val innerNormalized = Pattern.compile("\\s").matcher(inner).replaceAll("").uppercase(Locale.ROOT)
                return lookupISP(innerNormalized)
            }
        }
        return lookupISP(normalized)
    }

    /**
     * Matches by substring in ISP_MAP order, so "XHIWEBY" still maps through the HIWEB entry.
     * Returns "..." when no key is contained.
     */
    private fun lookupISP(key: String): String {
        ISP_MAP.forEach { (k, v) ->
            if (key.contains(k)) {
                return v
            }
        }
        return "..."
    }
}

/*
 * Decides whether the update server offers a newer build of this app, and if so downloads and
 * verifies it. Both public flows begin with downloadServerInfo, which reads the hash listing and
 * takes the line for this device's ABI filename; that line's version code is compared with the
 * installed one. checkAndUpdate then collects downloadApkWithProgress, passes its progress and
 * errors on, and checks the saved file's SHA-256 against the listed hash. Downloads are written to
 * a .tmp file and renamed into the apk_updates directory, where getDownloadedApkFile looks. Each
 * network step tries port 0 first, then SettingsManager's HTTP port.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.belvetec.ang.util.HttpUtil
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Update manager supporting both a lightweight update check and a full download with progress.
 */
object ApkUpdateManager {

    /**
     * Hash listing read by both checks; parseHashFile expects each line as hash, filename, version
     * code separated by whitespace.
     */
    private const val UPDATE_HASH_URL = "https://updates.example/hsh"

    /**
     * Uses the same 64-bit test as getDownloadFilename, so the URL fetched matches the listing
     * entry and the saved file name.
     */
    private fun getDownloadUrl(): String {
        // A device that lists any 64-bit ABI takes the first branch, even if it also supports
        // 32-bit ABIs.
        val is64Bit = Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()
        return if (is64Bit) {
            "https://updates.example/v6.apk"
        } else {
            "https://updates.example/v3.apk"
        }
    }

    private fun getDownloadFilename(): String {
        val is64Bit = Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()
        return if (is64Bit) {
            "v6.apk"
        } else {
            "v3.apk"
        }
    }

    data class ApkInfo(
        val path: String,
        val size: Long,
        val versionCode: Long,
        val versionName: String
    )

    /**
     * Returns -1 when the package lookup throws. Any server version code of 0 or more then counts
     * as newer, while a server code of -1 never does.
     */
    private fun getInstalledVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is read from API 28 (P) onward; older releases fall back to the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: Exception) { -1L }
    }

    private fun getLocalApkFile(context: Context, filename: String): File {
        return File(context.getExternalFilesDir("apk_updates"), filename)
    }

    // ==================== BADGE CHECK ====================

    /**
     * Lightweight check - returns true if update available.
     */
    fun checkBadgeUpdate(context: Context): Flow<UpdateState<Boolean>> = flow {
        emit(UpdateState.Progress("Checking...", 0))
        try {
            val hasUpdate = withContext(Dispatchers.IO) {
                // Missing server info is reported as "no update" here, while checkAndUpdate
                // reports it as an error.
                val server = downloadServerInfo() ?: return@withContext false
                val installed = getInstalledVersionCode(context)
                // For example, installed 41 and server 42 gives true; equal or lower codes give
                // false.
                installed < server.versionCode
            }
            emit(UpdateState.Complete(hasUpdate))
        } catch (e: Exception) {
            emit(UpdateState.Error("Check failed: ${e.message}"))
        }
    }.flowOn(Dispatchers.IO)

    // ==================== FULL UPDATE (download + verify) ====================

    /**
     * Full update check: fetch server info, download the newer APK and verify its hash.
     */
    fun checkAndUpdate(context: Context): Flow<UpdateState<Boolean>> = flow {
        emit(UpdateState.Progress("Checking for updates...", 0))

        // Step 1: Download version info
        val serverInfo = downloadServerInfo()
        // Both port attempts failed, or no line in the listing named this device's file.
        if (serverInfo == null) {
            emit(UpdateState.Error("Failed to get update info from server"))
            return@flow
        }

        val installedVersionCode = getInstalledVersionCode(context)
        if (installedVersionCode < serverInfo.versionCode) {
            // Step 2: Download APK with progress
            var downloadSuccess = false
            var downloadError = false
            // Progress and Error states are forwarded, but Complete is only recorded, so the
            // caller sees a single Complete from this flow. serverInfo.filename equals
            // getDownloadFilename(), because parseHashFile matched on it.
            downloadApkWithProgress(getDownloadUrl(), context, serverInfo.filename).collect { state ->
                when (state) {
                    is UpdateState.Progress -> emit(state)
                    is UpdateState.Complete -> downloadSuccess = state.result
                    is UpdateState.Error -> { emit(state); downloadError = true }
                }
            }

            if (!downloadSuccess) {
                // An Error was already forwarded when downloadError is set. A Complete(false) from
                // a size mismatch or failed rename gets this generic message instead.
                if (!downloadError) emit(UpdateState.Error("Download failed"))
                return@flow
            }

            // Step 3: Verify hash
            emit(UpdateState.Progress("Verifying download...", 99))
            val localFile = getLocalApkFile(context, serverInfo.filename)
            // Both sides are lowercase hex: calculateFileHash formats them that way and
            // parseHashFile lowercases the listed hash.
            val localHash = calculateFileHash(localFile)
            if (localHash != serverInfo.fileHash) {
                // Deleted so that getDownloadedApkFile cannot return a file that failed
                // verification.
                localFile.delete()
                emit(UpdateState.Error("Download corrupted: hash mismatch"))
                return@flow
            }

            emit(UpdateState.Progress("Download verified ✓", 100))
            emit(UpdateState.Complete(true))
        } else {
            emit(UpdateState.Progress("Already up to date ✓", 100))
            // Complete(false) means no newer version exists, not that something failed.
            emit(UpdateState.Complete(false))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Download server info: first with port 0, then through the user's HTTP port.
     */
    private suspend fun downloadServerInfo(): ServerApkInfo? = withContext(Dispatchers.IO) {
        val filename = getDownloadFilename()

        // First try: port 0
        try {
            // A null result (non-200 reply or no matching line) falls through to the second port,
            // as an exception does.
            val info = parseHashFile(UPDATE_HASH_URL, 0, filename)
            if (info != null) return@withContext info
        } catch (e: Exception) {
            // fall through to the user's HTTP port
        }

        // Second try: user's HTTP port
        try {
            val info = parseHashFile(UPDATE_HASH_URL, SettingsManager.getHttpPort(), filename)
            if (info != null) return@withContext info
        } catch (e: Exception) {
            // both attempts failed
        }

        null
    }

    private fun parseHashFile(url: String, port: Int, targetFilename: String): ServerApkInfo? {
        // A null connection ends this attempt; downloadServerInfo makes the retry on the other
        // port.
        val conn = HttpUtil.createProxyConnection(url, port, 10000, 10000, true) ?: return null
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    // limit = 3 keeps everything after the second field in parts[2]. For "ab12
                    // v6.apk 42 x", parts[2] is "42 x", which does not parse as a number.
                    val parts = line.trim().split(Regex("\\s+"), limit = 3)
                    if (parts.size == 3 && parts[1] == targetFilename) {
                        // A non-numeric code becomes -1, which never exceeds an installed code.
                        val versionCode = parts[2].toLongOrNull() ?: -1L
                        // The first matching line wins. Returning here closes the reader through
                        // useLines, and the finally block still disconnects.
                        return ServerApkInfo(
                            fileHash = parts[0].lowercase().trim(),
                            filename = parts[1],
                            versionCode = versionCode
                        )
                    }
                }
            }
            return null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Download APK with speed tracking and progress updates.
     */
    private fun downloadApkWithProgress(
        url: String,
        context: Context,
        filename: String
    ): Flow<UpdateState<Boolean>> = flow {
        val outFile = getLocalApkFile(context, filename)
        val tmpFile = File(outFile.parent, "$filename.tmp")
        // Clears a leftover partial file from an earlier attempt.
        tmpFile.delete()

        var downloadSuccess = false
        var conn: HttpURLConnection? = null

        try {
            // First try: port 0
            val httpPort = SettingsManager.getHttpPort()
            conn = HttpUtil.createProxyConnection(url, 0, 15000, 15000, true)

            // Fall back to the user's HTTP port, also when the direct connection throws
            if (conn == null || runCatching { conn.responseCode != HttpURLConnection.HTTP_OK }.getOrDefault(true)) {
                conn?.disconnect()
                conn = HttpUtil.createProxyConnection(url, httpPort, 15000, 15000, true)
            }

            if (conn == null || conn.responseCode != HttpURLConnection.HTTP_OK) {
                // If conn is null, the message reads "HTTP error: null". A throwing responseCode
                // is caught below as "Download failed".
                emit(UpdateState.Error("HTTP error: ${conn?.responseCode}"))
                return@flow
            }

            // contentLength is -1 when the server sends no length. Percent then stays 0, reports
            // come only from the one-second timer, and the size check is skipped.
            val totalSize = conn.contentLength.toLong()
            var downloadedBytes = 0L
            var lastReportedPercent = -1
            val downloadStartTime = System.currentTimeMillis()
            var lastReportTime = downloadStartTime

            FileOutputStream(tmpFile).use { fos ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        // For example, 3,000,000 of 10,000,000 bytes gives 30. Because
                        // lastReportedPercent starts at -1, the first report comes at 4% or after
                        // one second.
                        val percent = if (totalSize > 0) (downloadedBytes * 100 / totalSize).toInt() else 0
                        val elapsed = System.currentTimeMillis() - downloadStartTime

                        // Report on a 5% step, or a second after the last report
                        if (percent - lastReportedPercent >= 5 || System.currentTimeMillis() - lastReportTime > 1000) {
                            // For example, 2,048,000 bytes in 4,000 ms gives 2000 KB / 4 s = 500
                            // KB/s. With 10,240,000 bytes in total, the remaining 8000 KB gives an
                            // ETA of 16 s.
                            val speedKBps = if (elapsed > 0) (downloadedBytes / 1024.0) / (elapsed / 1000.0) else 0.0
                            val etaSeconds = if (totalSize > 0 && speedKBps > 0) {
                                ((totalSize - downloadedBytes) / 1024.0 / speedKBps).toInt()
                            } else 0

                            val msg = buildString {
                                append("Downloading: $percent%")
                                if (speedKBps > 0) append(" @ ${"%.1f".format(speedKBps)} KB/s")
                                if (etaSeconds > 0) append(" (ETA: ${etaSeconds}s)")
                            }
                            emit(UpdateState.Progress(msg, percent))
                            lastReportedPercent = percent
                            lastReportTime = System.currentTimeMillis()
                        }
                    }
                    fos.flush()
                }
            }

            // A short download yields Complete(false), and the finally block deletes the partial
            // .tmp file.
            if (totalSize > 0 && tmpFile.length() != totalSize) {
                emit(UpdateState.Complete(false))
                return@flow
            }

            if (outFile.exists()) outFile.delete()
            // A failed rename leaves downloadSuccess false, so the finally block removes the temp
            // file.
            downloadSuccess = tmpFile.renameTo(outFile)
            emit(UpdateState.Complete(downloadSuccess))

        } catch (e: Exception) {
            emit(UpdateState.Error("Download failed: ${e.message}"))
        } finally {
            conn?.disconnect()
            // After a successful rename the temp file no longer exists, so only failed or partial
            // downloads are cleaned up here.
            if (!downloadSuccess && tmpFile.exists()) tmpFile.delete()
        }
    }.flowOn(Dispatchers.IO)

    // ==================== UTILITIES ====================

    private fun calculateFileHash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun getDownloadedApkFile(context: Context): File? {
        // Looks only under the current device's ABI filename, the same name that checkAndUpdate
        // saves to.
        val file = getLocalApkFile(context, getDownloadFilename())
        return if (file.exists()) file else null
    }

    /**
     * Size is the length of the installed file at sourceDir. Any exception yields null, and a
     * missing versionName becomes "unknown".
     */
    fun getInstalledApkInfo(context: Context): ApkInfo? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val applicationInfo = context.applicationInfo
            val apkPath = applicationInfo.sourceDir
            val file = File(apkPath)
            val size = file.length()
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            ApkInfo(
                path = apkPath,
                size = size,
                versionCode = versionCode,
                versionName = packageInfo.versionName ?: "unknown"
            )
        } catch (e: Exception) { null }
    }
}

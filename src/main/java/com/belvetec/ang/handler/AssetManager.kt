package com.belvetec.ang.handler

import android.content.Context
import android.util.Log
import com.belvetec.ang.dto.AssetUrlItem
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.Utils
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

object AssetManager {

    private const val HASH_URL = "https://assets.example/hsh"

    /**
     * Defines the set of built-in .zip files to be managed.
     */
    internal val builtInGeoZipFiles = arrayOf("gs.zip", "gi.zip")

    // Mapping to know which .dat file is inside which .zip
    private val zipContentMap = mapOf(
        "gs.zip" to "geosite.dat",
        "gi.zip" to "geoip.dat"
    )

    /**
     * Calculates the SHA-256 hash for a given file.
     * @param file The file to hash.
     * @return The hash as a lowercase hexadecimal string.
     */
    private fun calculateFileHash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var read = fis.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = fis.read(buffer)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving 64 characters for SHA-256 to
        // match the lowercased server hashes.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    enum class Action { DOWNLOAD, EXTRACT_ONLY, UP_TO_DATE }

    /**
     * Determines what action is needed for a specific .zip file.
     * Uses the extracted .dat file's age for the offline 'UP_TO_DATE' check.
     * @return The required [Action] (UP_TO_DATE, DOWNLOAD, EXTRACT_ONLY).
     */
    internal fun determineAction(
        extDir: File,
        itemName: String,
        serverHashes: Map<String, String>,
    ): Action {
        val itemNameLower = itemName.lowercase()
        val serverHash = serverHashes[itemNameLower]
        // Only names in zipContentMap are managed; the map lookup uses the original case, while
        // the hash lookup above uses the lowercased name to match the keys built by parseHashLine.
        val datFileName = zipContentMap[itemName] ?: return Action.UP_TO_DATE // Unknown file, skip.

        val datFile = File(extDir, datFileName)
        val zipFile = File(extDir, itemName)

        // Case 1: No .dat file exists. We must get the .zip and extract.
        if (!datFile.exists()) {
            // A leftover .zip is reused without a network check; otherwise the archive must be
            // fetched.
            return if (zipFile.exists()) Action.EXTRACT_ONLY else Action.DOWNLOAD
        }

        // Case 2: We are online and have a hash from the server. This is the most reliable method.
        if (serverHash != null) {
            if (!zipFile.exists()) {
                return Action.DOWNLOAD
            }
            // The hash is taken over the stored .zip, not the .dat, because the server publishes
            // hashes of the archives.
            val localZipHash = calculateFileHash(zipFile)
            return if (localZipHash == serverHash) Action.UP_TO_DATE else Action.DOWNLOAD
        }

        // Case 3: OFFLINE fallback. We check the 7-day rule on the EXTRACTED .dat file.
        val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
        val isExpired = datFile.lastModified() < sevenDaysAgo

        return if (isExpired) Action.DOWNLOAD else Action.UP_TO_DATE
    }

    internal suspend fun downloadAndExtractZip(extDir: File, item: AssetUrlItem, httpPort: Int, intendedName: String): Boolean =
        withContext(Dispatchers.IO) {
            // The download goes to a separate name so a failed transfer never overwrites the
            // working .zip.
            val tempFile = File(extDir, "${intendedName}_temp")
            tempFile.delete()
            val finalFile = File(extDir, intendedName)

            var conn: HttpURLConnection? = null
            var downloadSuccess = false
            var finalResult = false

            try {
                try {
                    // Port 0 is passed first for a direct attempt; any exception or non-200
                    // response leaves downloadSuccess false so the proxy attempt below runs.
                    conn = HttpUtil.createProxyConnection(item.url, 0, 15000, 15000, true)
                    if (conn != null && conn.responseCode == HttpURLConnection.HTTP_OK) {
                        FileOutputStream(tempFile).use { output ->
                            conn.inputStream.use { it.copyTo(output) }
                        }
                        downloadSuccess = true
                    }
                } catch (e: Exception) {
                    // Falls back to the proxy below.
                }

                if (!downloadSuccess) {
                    // Releases the failed direct connection before conn is reassigned, since
                    // finally only disconnects the last one.
                    conn?.disconnect()
                    try {
                        conn = HttpUtil.createProxyConnection(item.url, httpPort, 15000, 15000, true)
                        if (conn != null && conn.responseCode == HttpURLConnection.HTTP_OK) {
                            FileOutputStream(tempFile).use { output ->
                                conn.inputStream.use { it.copyTo(output) }
                            }
                            downloadSuccess = true
                        }
                    } catch (e: Exception) {
                        // Download failed; the temp file is removed below.
                    }
                }

                // A zero-length body counts as failure even with HTTP 200, so an empty file never
                // reaches extraction.
                if (downloadSuccess && tempFile.exists() && tempFile.length() != 0L) {
                    if (isValidZip(tempFile, intendedName)) {
                        val extracted = extractZip(extDir, tempFile, intendedName)
                        if (extracted) {
                            finalResult = true
                            // The temp zip is kept as the final .zip only after extraction
                            // succeeds, so a later hash check compares the archive that actually
                            // produced the current .dat file.
                            if (finalFile.exists()) finalFile.delete()
                            tempFile.renameTo(finalFile)
                            Log.d("CFGM", "LOGAM: Successfully processed $intendedName")
                        } else {
                            tempFile.delete()
                        }
                    } else {
                        tempFile.delete()
                    }
                } else {
                    tempFile.delete()
                }
            } catch (e: Exception) {
                tempFile.delete()
            } finally {
                conn?.disconnect()
            }

            return@withContext finalResult
        }

    /**
     * Downloads the hash file from the remote server.
     * Expected format: "<hash> <path to gs.zip or gi.zip>"
     * @return A map of [lowercase zip file name] to [lowercase hash]
     */
    internal fun downloadHashFile(): Map<String, String> {
        val hashMap = mutableMapOf<String, String>()
        try {
            // The proxy on the HTTP port is tried only when the direct fetch fails; an empty map
            // afterwards sends determineAction to its offline age check.
            if (!downloadHashWithProxy(hashMap, 0)) {
                val port = SettingsManager.getHttpPort()
                downloadHashWithProxy(hashMap, port)
            }
        } catch (e: Exception) {
            // Keeps whatever was parsed so far.
        }
        return hashMap
    }

    private fun downloadHashWithProxy(hashMap: MutableMap<String, String>, port: Int): Boolean {
        var conn: HttpURLConnection? = null
        var reader: BufferedReader? = null
        try {
            conn = HttpUtil.createProxyConnection(HASH_URL, port, 10000, 10000, true) ?: return false
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
            reader = BufferedReader(InputStreamReader(conn.inputStream))
            // Lines parsed before an exception stay in hashMap even though false is returned, so a
            // partial list can be mixed with the proxy retry.
            reader.forEachLine { line -> parseHashLine(hashMap, line) }
            reader.close()
            conn.disconnect()
            return true
        } catch (e: Exception) {
            return false
        } finally {
            reader?.close()
            conn?.disconnect()
        }
    }

    private fun parseHashLine(hashMap: MutableMap<String, String>, line: String) {
        val trimmedLine = line.trim()
        // limit = 2 keeps any spaces in the path inside the second part; a line without whitespace
        // yields one part and is ignored.
        val parts = trimmedLine.split(Regex("\\s+"), limit = 2)
        if (parts.size == 2) {
            // Keep only the file name from the given path.
            val fullPathToFile = parts[1].trim()
            // Only the base file name is kept, so "dir/GS.zip" and "gs.zip" map to the same key; a
            // later line for the same name overwrites an earlier one.
            val fileNameOnly = File(fullPathToFile).name
            val fileNameLower = fileNameOnly.lowercase()
            val hash = parts[0].lowercase().trim()
            hashMap[fileNameLower] = hash
        }
    }

    // Extracts the .dat file from a validated .zip archive.
    internal fun extractZip(extDir: File, zipFile: File, zipFileName: String): Boolean {
        val datFileNameInZip = zipContentMap[zipFileName] ?: return false
        val finalDatFile = File(extDir, datFileNameInZip)

        return try {
            finalDatFile.parentFile?.mkdirs()
            ZipFile(zipFile).use { zip ->
                // Find the specific .dat file within the zip, ignoring folder structure.
                val entry = zip.entries().asSequence()
                    .firstOrNull { it.name.endsWith(datFileNameInZip) }

                if (entry == null) {
                    return false
                }

                zip.getInputStream(entry).use { inputStream ->
                    FileOutputStream(finalDatFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            }
            // An entry that extracts to zero bytes is reported as failure, but the empty file is
            // left in place.
            finalDatFile.exists() && finalDatFile.length() > 0
        } catch (e: Exception) {
            // Removes a partially written .dat so a broken file is not treated as present.
            finalDatFile.delete()
            false
        }
    }

    // Checks if a zip file is valid by looking for the required .dat inside.
    internal fun isValidZip(file: File, zipFileName: String): Boolean {
        val datFileNameInZip = zipContentMap[zipFileName] ?: return false
        return try {
            if (!file.exists() || file.length() == 0L) return false
            ZipFile(file).use { zip ->
                // Check if any entry in the zip ends with our target filename.
                zip.entries().asSequence().any { it.name.endsWith(datFileNameInZip) }
            }
        } catch (e: Exception) {
            false
        }
    }

    // Checks for the final .dat files, which is a more accurate representation of the state.
    fun checkGeoFilesExist(context: Context): Boolean {
        val extDir = File(Utils.userAssetPath(context))
        val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
        val datFilesToCheck = zipContentMap.values // geosite.dat, geoip.dat

        return datFilesToCheck.all {
            val file = File(extDir, it)
            // A file exactly seven days old counts as stale here, while determineAction treats it
            // as current since it uses a strict less-than.
            if (!file.exists() || file.length() == 0L || file.lastModified() <= sevenDaysAgo) {
                return@all false
            }
            return@all true
        }
    }

    // Fetches the server hashes, then processes every built-in zip in parallel.
    fun downloadGeoFiles(context: Context): Flow<UpdateState<Int>> = channelFlow {
        val extDir = File(Utils.userAssetPath(context))
        trySend(UpdateState.Progress("Preparing download...", 0))

        val hashMap = withContext(Dispatchers.IO) { downloadHashFile() }
        val completedCount = AtomicInteger(0)
        val httpPort = SettingsManager.getHttpPort()

        // coroutineScope waits for every launched item, so Complete is sent only after all zips
        // finish or fail.
        coroutineScope {
            builtInGeoZipFiles.forEach { intendedName ->
                launch {
                    try {
                        val action = withContext(Dispatchers.IO) { determineAction(extDir, intendedName, hashMap) }
                        when (action) {
                            Action.DOWNLOAD -> {
                                val zipUrl = "https://assets.example/${intendedName}"
                                val itemToDownload = AssetUrlItem(intendedName, zipUrl, locked = true)
                                val downloadResult = downloadAndExtractZip(extDir, itemToDownload, httpPort, intendedName)
                                if (downloadResult) {
                                    completedCount.incrementAndGet()
                                }
                            }
                            Action.EXTRACT_ONLY -> {
                                val localZipFile = File(extDir, intendedName)
                                if (extractZip(extDir, localZipFile, intendedName)) {
                                    completedCount.incrementAndGet()
                                }
                            }
                            Action.UP_TO_DATE -> {
                                completedCount.incrementAndGet()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("CFGM", "LOGAM: Exception processing $intendedName", e)
                    }
                }
            }
        }

        // Complete carries the number of items that ended up usable, including those already up to
        // date; failures are only logged.
        trySend(UpdateState.Complete(completedCount.get()))
    }.flowOn(Dispatchers.IO)

    // Gets the status of the .dat files.
    fun getGeoFilesStatus(context: Context): Map<String, String> {
        val extDir = File(Utils.userAssetPath(context))
        return zipContentMap.values.associateWith { datFileName ->
            val file = File(extDir, datFileName)
            if (file.exists()) {
                // 1,048,576 bytes per MB; 5,242,880 bytes shows as "5.00".
                val size = String.format("%.2f", file.length() / 1_048_576.0)
                // SimpleDateFormat is created per call because instances are not thread-safe.
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(file.lastModified()))
                "$size MB, $date"
            } else "Missing"
        }
    }
}

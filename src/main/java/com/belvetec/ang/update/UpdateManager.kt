package com.belvetec.ang.update

import android.content.Context
import android.os.Build
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.util.ApkInstaller
import com.belvetec.ang.util.HttpUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the server for a newer app version, downloads its APK and hands it to the installer. */
object UpdateManager {
    /** The server's version info, or null when the check fails. */
    suspend fun checkUpdate(ctx: Context): VersionInfo? = runCatching { NkApiClient.getAppVersion() }.getOrNull()

    /**
     * This installed package's version code, to compare with VersionInfo.versionCode.
     */
    fun getCurrentVersionCode(ctx: Context): Int {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // versionCode is deprecated from API 28 (P); there longVersionCode is read and narrowed to
        // Int.
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }

    /** Downloads to the cache, reporting whole percents; null on failure. */
    suspend fun downloadApk(context: Context, downloadUrl: String, onProgress: (Int) -> Unit): File? =
        withContext(Dispatchers.IO) {
            // Always the same path, so each download overwrites the last APK instead of adding
            // files to the cache.
            val file = File(File(context.cacheDir, "update").apply { mkdirs() }, "update.apk")
            // 60 s connect and read timeout. A fraction of 0.375 reports 37; with no known length
            // nothing is reported.
            val ok = HttpUtil.downloadToFileWithProgress(downloadUrl, file, 60_000) { fraction ->
                if (fraction != null) onProgress((fraction * 100).toInt())
            }
            // An empty file counts as a failure even when the transfer itself returned true.
            if (ok && file.length() > 0) file else null
        }

    fun installApk(ctx: Context, file: File) {
        ApkInstaller.installApk(ctx, file)
    }
}

/*
 * Checks that APK updates and geo asset downloads reach their hosts only through the loopback HTTP
 * proxy port, using two TunnelProxy servers that record every path they serve. `proxies` opens
 * both and moves the stored socks port so the HTTP port lands on the second server. It then runs
 * the test body and finally asserts that the first server served nothing. Each test calls its
 * manager twice against the same settings store and files, so the second call sees what the first
 * left behind: a downloaded APK, or asset files and their known hashes.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.belvetec.ang.LoopbackTls
import com.belvetec.ang.TunnelProxy
import com.belvetec.ang.util.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** The fixed update/asset hosts are reached only as tunnels through loopback proxies: the direct route finds nothing, the proxy port serves. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LeftoverUpdateTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte, so 64 characters in all, the
     * form the served hash lists use.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * `direct` is opened first and `proxy` inside it, and `use` closes both even if the body
     * throws. The empty-`served` check runs only when the body returns normally.
     */
    private fun proxies(block: (direct: TunnelProxy, proxy: TunnelProxy) -> Unit) = TunnelProxy().use { direct ->
        TunnelProxy().use { proxy ->
            MmkvManager.encodeSettings("pref_socks_port", "${proxy.port - 1}") // getHttpPort() = socks port + 1
            // Worked example: if `proxy.port` is 8081, the stored socks port is 8080 and the
            // derived HTTP port is 8081 again.
            block(direct, proxy)
            // Holds even in the test where `direct.broken` is set: a dropped connection there
            // still counts as nothing served.
            assertTrue(direct.served.isEmpty())
        }
    }

    /**
     * Each hash-list line holds the hex digest, the file name and a third field. The name served
     * must match the one the manager picks for the device's ABIs.
     */
    @Test fun apkUpdateThroughProxyPortVerifiedBySha256() = proxies { direct, proxy ->
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        val name = if (Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) "v6.apk" else "v3.apk"
        proxy.files = mapOf("updates.example/hsh" to "${sha(apk)} $name 2\n".toByteArray(), "updates.example/$name" to apk)
        // A local function, so each call runs a fresh check-and-download and collects every state
        // the flow emits.
        fun update() = LoopbackTls.routed(direct) { runBlocking { ApkUpdateManager.checkAndUpdate(ctx).toList() } }

        val ok = update()
        assertEquals(UpdateState.Complete(true), ok.last())
        assertTrue(ok.any { it is UpdateState.Progress && it.message.startsWith("Downloading: ") })
        // After success the downloaded APK stays on disk and matches the served bytes exactly.
        assertArrayEquals(apk, ApkUpdateManager.getDownloadedApkFile(ctx)!!.readBytes())

        // Only the hash list changes. It now carries the digest of a single byte, so the same APK
        // bytes fail verification.
        proxy.files += "updates.example/hsh" to "${sha(byteArrayOf(1))} $name 2\n".toByteArray()
        assertEquals(UpdateState.Error("Download corrupted: hash mismatch"), update().last())
        // A failed verification also leaves no downloaded file behind.
        assertNull(ApkUpdateManager.getDownloadedApkFile(ctx))
    }

    @Test fun apkDownloadFallsBackWhenDirectThrows_reportsOnlyTheRealError_throttlesProgress() = proxies { direct, proxy ->
        val apk = ByteArray(2_000_000) { (it % 251).toByte() }
        val name = if (Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) "v6.apk" else "v3.apk"
        proxy.files = mapOf("updates.example/hsh" to "${sha(apk)} $name 2\n".toByteArray(), "updates.example/$name" to apk)
        fun update() = LoopbackTls.routed(direct) { runBlocking { ApkUpdateManager.checkAndUpdate(ctx).toList() } }

        // The direct route drops the connection; the body comes late and in small reads.
        direct.broken = true
        proxy.stallMs = 1500
        // Succeeds even though the direct route is broken and the body arrives slowly.
        val ok = update()
        assertEquals(UpdateState.Complete(true), ok.last())
        // On 5 % steps (21 at most) or a second after the last report, not on every read.
        assertTrue(ok.count { it is UpdateState.Progress && it.message.startsWith("Downloading: ") } <= 23)

        proxy.stallMs = 0
        // With the APK gone, the proxy answers 404. Filtering on Error and comparing to a
        // one-element list proves the broken direct route adds no error of its own.
        proxy.files -= "updates.example/$name"
        assertEquals(listOf(UpdateState.Error("HTTP error: 404")), update().filterIsInstance<UpdateState.Error>())
    }

    /**
     * The archive is finished because `use` closes the ZipOutputStream before `toByteArray` runs.
     * Reading the buffer earlier would give a truncated zip.
     */
    @Test fun geoAssetsFetchedWhenServerHashDiffersAndBadArchiveRefused() = proxies { direct, proxy ->
        fun zip(entry: String, text: String) = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry(entry)); it.write(text.toByteArray()) }
        }.toByteArray()
        // geosite.dat sits under a folder in its archive yet is expected directly in the asset
        // directory, so entries are matched by file name alone.
        val gs = zip("geo/geosite.dat", "sites")
        val gi = zip("geoip.dat", "ips")
        // The hash list names `dir/GS.zip`, while only `assets.example/gs.zip` is served. The test
        // passes only if that name is cut to its last segment and lowercased.
        proxy.files = mapOf(
            "assets.example/hsh" to "${sha(gs)} dir/GS.zip\n${sha(gi)} gi.zip\n".toByteArray(),
            "assets.example/gs.zip" to gs, "assets.example/gi.zip" to gi,
        )
        // The flow ends after Complete.
        fun update() = LoopbackTls.routed(direct) { runBlocking { withTimeout(10_000) { AssetManager.downloadGeoFiles(ctx).toList().last() } } }
        val dir = File(Utils.userAssetPath(ctx))

        // Complete carries the number of archives fetched, here both.
        assertEquals(UpdateState.Complete(2), update())
        assertEquals("sites", File(dir, "geosite.dat").readText())
        assertEquals("ips", File(dir, "geoip.dat").readText())
        assertTrue(AssetManager.checkGeoFilesExist(ctx))

        // gs.zip's hash changed on the server: fetched again, but the new archive lacks geosite.dat
        val broken = zip("other.dat", "x")
        // Clearing the log makes the check on `served` below cover only the second run.
        proxy.served.clear()
        proxy.files += mapOf("assets.example/hsh" to "${sha(broken)} gs.zip\n${sha(gi)} gi.zip\n".toByteArray(), "assets.example/gs.zip" to broken)
        // Only gs.zip is fetched again because gi.zip's digest is unchanged. The new archive lacks
        // geosite.dat, so the old file keeps its content.
        assertEquals(UpdateState.Complete(1), update())
        assertEquals(listOf("assets.example/hsh", "assets.example/gs.zip"), proxy.served)
        assertEquals("sites", File(dir, "geosite.dat").readText())
    }
}

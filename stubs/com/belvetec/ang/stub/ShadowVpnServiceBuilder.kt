// Stand-in for the VPN device under Robolectric: a shadow of VpnService.Builder that records the
// session, MTU, addresses, DNS servers, routes and allowed and disallowed apps, and whose
// establish() returns a descriptor on a temporary file in place of a TUN device (or null, as
// without permission, while `refuse` is set). Registered in robolectric.properties.
package com.belvetec.ang.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var realBuilder: VpnService.Builder

    var session: String? = null
    var mtu = 0
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    var descriptor: ParcelFileDescriptor? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder = realBuilder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = realBuilder.also { this.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder.also { dnsServers += address }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.also { routes += "$address/$prefixLength" }

    /**
     * The family is dropped here, unlike the real builder, which records it.
     */
    @Implementation
    fun allowFamily(family: Int): VpnService.Builder = realBuilder

    /**
     * Neither list is checked here; the real builder throws on an unknown package or on mixing
     * allowed and disallowed apps.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        realBuilder.also { disallowedApps += packageName }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder =
        realBuilder.also { allowedApps += packageName }

    @Implementation
    fun setMetered(isMetered: Boolean): VpnService.Builder = realBuilder

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        last = this
        establishCount++
        if (refuse) return null
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE).also { descriptor = it }
    }

    companion object {
        /** The builder whose establish() ran last. */
        @JvmStatic var last: ShadowVpnServiceBuilder? = null

        /** How often establish() ran; while [refuse] is set it returns null, as without permission. */
        @JvmStatic var establishCount = 0
        @JvmStatic var refuse = false
    }
}

package com.fenvinia.android.stubs

import android.os.ParcelFileDescriptor
import android.net.VpnService
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the device's VPN layer, which Robolectric lacks (registered in robolectric.properties):
 * the String overloads of VpnService.Builder call the hidden libcore InetAddress.parseNumericAddress,
 * so they go to the InetAddress overloads; establish() hands out a plain file as the TUN.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(a: String, prefix: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(a), prefix)
    @Implementation fun addRoute(a: String, prefix: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(a), prefix)
    @Implementation fun addDnsServer(a: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(a))
    /**
     * Never null here, unlike Android's establish(), which returns null when the app is not
     * prepared for VPN.
     */
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

package com.fenvinia.android

import android.content.Context
import android.content.Intent
import com.fenvinia.android.data.SecureStore
import com.fenvinia.android.vpn.GopVpnService

/** Hands the lease and private key to the tunnel service through SecureStore. */
object VpnStarter {
    /**
     * Writes the store before starting the service, so the service reads this lease and not the
     * previous one.
     */
    fun startVpn(context: Context, leaseJson: String, wgPrivate: String?) {
        SecureStore(context).apply {
            // A lease without a key (hy2) must not leave the last wg key behind.
            clearLease()
            saveLease(leaseJson)
            // A null key leaves the key slot empty, since clearLease ran first.
            wgPrivate?.let { saveWgPrivate(it) }
        }
        context.startService(Intent(context, GopVpnService::class.java))
    }

    fun disconnect(context: Context) {
        // The lease is cleared before the stop, so a later start cannot pick up this lease again.
        SecureStore(context).clearLease()
        context.stopService(Intent(context, GopVpnService::class.java))
    }
}

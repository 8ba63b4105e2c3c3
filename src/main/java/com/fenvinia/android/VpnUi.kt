package com.fenvinia.android

import android.content.Intent

/** The host shows the system VPN consent dialog, then starts the tunnel with the lease it was given. */
interface VpnUi {
    /**
     * The lease and key are held by the host until the consent result returns.
     */
    fun launchVpnPrepare(prepareIntent: Intent, leaseJson: String, wgPrivate: String?)
}

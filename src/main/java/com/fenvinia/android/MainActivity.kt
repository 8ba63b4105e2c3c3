package com.fenvinia.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenvinia.android.data.GopApiClient
import com.fenvinia.android.ui.GopApp
import com.fenvinia.android.vpn.GopVpnService

class MainActivity : ComponentActivity(), VpnUi {
    private lateinit var vm: GopViewModel
    /**
     * Holds the lease and key while the consent dialog is open, because the activity result
     * callback carries only a result code.
     */
    private var pendingLease: Pair<String, String?>? = null

    // Consent given starts the tunnel with the lease that asked for it; refused is a failed start.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val (leaseJson, wgPrivate) = pendingLease ?: return@registerForActivityResult
        // Cleared before acting, so a second result that has no new prepare behind it returns
        // early and starts nothing.
        pendingLease = null
        if (result.resultCode == RESULT_OK) VpnStarter.startVpn(this, leaseJson, wgPrivate) else vm.onVpnError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API's base address is a string setting (res/values/strings.xml); R.java lists no strings.
        val baseUrl = getString(resources.getIdentifier("api_base_url", "string", packageName))
        // The view model gets the application context, so it never holds this activity, which is
        // rebuilt on configuration changes.
        val factory = viewModelFactory { initializer { GopViewModel(GopApiClient(applicationContext, baseUrl), applicationContext) } }
        vm = ViewModelProvider(this, factory)[GopViewModel::class.java]
        vm.vpnUi = this
        // A single static hook on the service; each new activity replaces the previous one's
        // listener.
        GopVpnService.listener = { state ->
            when (state) {
                GopVpnService.State.UP -> vm.onVpnConnected()
                GopVpnService.State.DOWN -> vm.onVpnDisconnected()
                GopVpnService.State.FAILED -> vm.onVpnError()
            }
        }
        setContent { GopApp(vm) }
    }

    override fun launchVpnPrepare(prepareIntent: Intent, leaseJson: String, wgPrivate: String?) {
        pendingLease = leaseJson to wgPrivate
        vpnConsent.launch(prepareIntent)
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer activity that has already registered
        // keeps its hook.
        if (vm.vpnUi === this) vm.vpnUi = null
        super.onDestroy()
    }
}

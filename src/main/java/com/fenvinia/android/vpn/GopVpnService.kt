package com.fenvinia.android.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.fenvinia.android.data.SecureStore
import kotlinx.serialization.json.Json
import singbox.BoxCore

/**
 * 隧道服务：从 SecureStore 取租约与私钥 → BoxTunnel 渲染配置 → 建 TUN → 交给 sing-box 内核。
 * 运行中再次启动（换端点、切协议、续租）只换内核配置，不报断开。
 */
class GopVpnService : VpnService() {
    /**
     * FAILED is reported only from onStartCommand; DOWN is reported only when a running core is
     * torn down.
     */
    enum class State { UP, DOWN, FAILED }

    companion object {
        /**
         * Used with a /30 prefix below.
         */
        private const val TUN_ADDRESS = "172.19.0.1"

        /** Set by the activity: the tunnel reports up, down and failure here. */
        var listener: ((State) -> Unit)? = null
    }

    internal var core: BoxCore? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val store = SecureStore(this)
            val lease = Json.decodeFromString(Lease.serializer(), store.loadLease() ?: error("no lease"))
            val config = BoxTunnel.render(lease, store.loadWgPrivate())
            val fd = tun ?: Builder().setSession("Gop").setMtu(1280).addAddress(TUN_ADDRESS, 30)
                .addDnsServer(BoxTunnel.GOP_DNS).addRoute("0.0.0.0", 0).establish() ?: error("no TUN")
            tun = fd
            // The old core is closed before the new one takes the same descriptor.
            core?.close()
            core = BoxCore(config, fd)
            listener?.invoke(State.UP)
        } catch (_: Exception) {
            // Failure closes both core and TUN, so the later onDestroy finds nothing up and
            // reports no DOWN.
            teardown()
            listener?.invoke(State.FAILED)
            stopSelf()
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        if (teardown()) listener?.invoke(State.DOWN)
        stopSelf()
    }

    override fun onDestroy() {
        if (teardown()) listener?.invoke(State.DOWN)
        super.onDestroy()
    }

    /** Returns whether a tunnel was up. */
    private fun teardown(): Boolean {
        val wasUp = core != null
        core?.close()
        core = null
        tun?.close()
        tun = null
        return wasUp
    }
}

package com.fenvinia.android

import android.content.Context
import android.net.VpnService
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvinia.android.data.GopApiClient
import com.fenvinia.android.viewmodel.loginJob
import com.fenvinia.android.viewmodel.redeemJob
import com.fenvinia.android.viewmodel.requestCodeJob
import com.fenvinia.android.viewmodel.verifyJob
import com.fenvinia.android.vpn.Lease
import com.fenvinia.android.vpn.TunnelMonitor
import com.fenvinia.android.vpn.WgKeyGen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class GopViewModel(
    val api: GopApiClient,
    private val appContext: Context
) : ViewModel() {

    val session = MutableStateFlow(api.hasSession)
    val isConnected = MutableStateFlow(false)
    val isBusy = MutableStateFlow(false)
    val toast = MutableStateFlow<Pair<String, Boolean>?>(null)
    val accessText = MutableStateFlow("")
    val nodes = MutableStateFlow<List<GopApiClient.ClientNode>>(emptyList())
    val selectedId = MutableStateFlow(0L)

    val registerMode = MutableStateFlow(false)
    val loginError = MutableStateFlow<String?>(null)
    val codeHint = MutableStateFlow("")
    val codeCooldown = MutableStateFlow(0)
    val cardCode = MutableStateFlow("")
    val profileMsg = MutableStateFlow("")
    val redeemBusy = MutableStateFlow(false)
    /** Set when the client is older than the server's min_version. */
    val upgradeRequired = MutableStateFlow(false)

    /** Semantic compare: returns true if [current] < [min] (1.2.0 vs 1.2 handled). */
    private fun versionBelow(current: String, min: String): Boolean {
        // A blank min_version means no minimum, so the client is never forced to upgrade.
        if (min.isBlank()) return false
        val c = parseVersion(current)
        val m = parseVersion(min)
        for (i in 0 until 3) {
            if (c[i] > m[i]) return false
            if (c[i] < m[i]) return true
        }
        return false // equal ⇒ not below
    }

    private fun parseVersion(v: String): List<Int> {
        // Non-numeric parts are dropped and missing parts count as 0, so "1.2" compares as 1.2.0.
        // A suffix like "1.2.0-beta" loses its last part and becomes 1.2.0.
        val parts = v.split(".").mapNotNull { it.toIntOrNull() }
        return listOf(parts.getOrNull(0) ?: 0, parts.getOrNull(1) ?: 0, parts.getOrNull(2) ?: 0)
    }
    // Compared against the server's min_version (major.minor.patch).
    private val clientVersion: String = "1.0.0"

    private var currentProto: String? = null

    // ---- VPN runtime state ----
    @Volatile private var activeLeaseJson: String? = null
    @Volatile private var activeWgPrivate: String? = null
    private var endpointIndex = 0
    // Set when the user disconnects on purpose, so the following tunnel teardown
    // isn't reported as an unexpected disconnect.
    @Volatile private var expectingDisconnect = false

    /** Set by the host to launch the system VpnService consent dialog. */
    var vpnUi: VpnUi? = null

    private fun connectWithLease(leaseJson: String, wgPrivate: String?) {
        val prep = VpnService.prepare(appContext)
        if (prep == null) {
            VpnStarter.startVpn(appContext, leaseJson, wgPrivate)
        } else {
            // No VPN consent yet: ask for it first, then start the service.
            vpnUi?.launchVpnPrepare(prep, leaseJson, wgPrivate)
                ?: emitToast("请打开应用以完成 VPN 授权", false)
        }
    }

    /** Endpoint rotation: switch the active lease to the next endpoint and reconnect. */
    private fun rotateEndpoint() {
        val leaseJson = activeLeaseJson ?: return
        val lease = try {
            Json.decodeFromString(Lease.serializer(), leaseJson)
        } catch (_: Exception) { return }
        val eps = lease.endpoints
        // With zero or one endpoint there is nothing to rotate to, so the current lease is kept as
        // is.
        if (eps.size <= 1) return
        // Wraps around the endpoint list, e.g. with 3 endpoints the index goes 0→1→2→0. The index
        // is reset to 0 on every teardown, so rotation restarts from the second endpoint of a
        // fresh lease.
        endpointIndex = (endpointIndex + 1) % eps.size
        val newEndpoint = eps[endpointIndex]
        val updated = lease.copy(endpoint = newEndpoint)
        val newJson = Json.encodeToString(Lease.serializer(), updated)
        activeLeaseJson = newJson
        connectWithLease(newJson, activeWgPrivate)
        monitor.start(updated.endpoint.orEmpty(), updated.expire_at)
    }

    /** Silent switch: drop the current session and reconnect the selected node with the given protocol. */
    private fun silentReconnect(toProtocol: String?) {
        val node = selectedNode ?: return
        viewModelScope.launch {
            // Runs inside the coroutine so a monitor callback that fires while a manual connect or
            // another switch is in flight is dropped instead of stacking reconnects.
            if (isBusy.value) return@launch
            isBusy.value = true
            try {
                // Falls back to the last protocol used, then to "wg"; session expiry passes null
                // so it renews with the same protocol.
                val proto = toProtocol ?: currentProto ?: "wg"
                api.disconnect()
                // A fresh key pair per connect: the public half goes to the server and only the
                // private half reaches the tunnel. Non-wg protocols send no key.
                val kp = if (proto == "wg") WgKeyGen.generate() else null
                val res = api.connect(node.id, proto, kp?.publicKeyB64)
                val json = Json.encodeToString(Lease.serializer(), res)
                connectWithLease(json, kp?.privateKeyB64)
                activeLeaseJson = json
                activeWgPrivate = kp?.privateKeyB64
                currentProto = proto
                isConnected.value = true
                // Tells the monitor which protocol is now live so its jitter and recovery
                // callbacks can switch in the right direction. After start(), which resets it to
                // primary.
                monitor.start(res.endpoint.orEmpty(), res.expire_at)
                monitor.notifyProtocolActive(proto)
                when (toProtocol) {
                    "hy2" -> emitToast("线路质量劣化，已无感切换抗封锁通道")
                    "wg" -> emitToast("网络已恢复，切回高速通道")
                    else -> {}
                }
            } catch (_: Exception) {
                emitToast("自动切换失败，请手动重连", false)
            } finally {
                isBusy.value = false
            }
        }
    }

    /**
     * Declared after the methods it calls back into; the lambdas only run later, once monitoring
     * has started.
     */
    private val monitor = TunnelMonitor(
        scope = viewModelScope,
        onSwitchFallback = { silentReconnect("hy2") },
        onRecoverPrimary = { silentReconnect("wg") },
        onRotateEndpoint = { rotateEndpoint() },
        onLeaseExpiring = { silentReconnect(null) },
    )

    // ---- Nodes ----
    val selectedNode: GopApiClient.ClientNode?
        get() = nodes.value.firstOrNull { it.id == selectedId.value }

    fun emitToast(message: String, success: Boolean = true) {
        toast.value = message to success
        viewModelScope.launch {
            delay(2600)
            // Clears only if the same message is still showing; a newer toast set within the 2600
            // ms window is left for its own timer to clear.
            if (toast.value?.first == message) toast.value = null
        }
    }

    fun clearError() { loginError.value = null }

    fun selectNode(id: Long) { selectedId.value = id }

    fun toggleMode() {
        registerMode.value = !registerMode.value
        loginError.value = null
    }

    fun login(email: String, password: String) {
        viewModelScope.launch { loginJob(email, password, this@GopViewModel) }
    }

    /**
     * Registers the account and has the server send its activation code.
     */
    fun requestCode(email: String, password: String) {
        viewModelScope.launch { requestCodeJob(email, password, this@GopViewModel) }
    }

    /** 60s cooldown before the code can be resent. */
    fun startCodeCooldown() {
        viewModelScope.launch {
            codeCooldown.value = 60
            while (codeCooldown.value > 0) {
                delay(1000)
                codeCooldown.value -= 1
            }
        }
    }

    fun verify(email: String, code: String) {
        viewModelScope.launch { verifyJob(email, code, this@GopViewModel) }
    }

    suspend fun loadConfig() {
        try {
            val cfg = api.getConfig()
            // Force-upgrade gate: hide nodes if the client is too old.
            if (versionBelow(clientVersion, cfg.min_version)) {
                upgradeRequired.value = true
                accessText.value = "当前版本过低，请升级到 v${cfg.min_version} 以上后继续使用"
                nodes.value = emptyList()
                return
            }
            upgradeRequired.value = false
            nodes.value = cfg.nodes
            if (selectedId.value == 0L) {
                // Keeps an earlier choice across reloads; on an empty node list the selection
                // stays 0, which matches no node.
                selectedId.value = cfg.nodes.firstOrNull()?.id ?: 0
            }
            accessText.value = when (cfg.access.access) {
                "subscription" -> {
                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    "订阅有效期至 " + fmt.format(Date(cfg.access.expire_at * 1000))
                }
                "trial" -> {
                    val sec = cfg.access.trial_remain_sec
                    "试用剩余 ${sec / 60} 分 ${sec % 60} 秒"
                }
                else -> "试用已结束 · 请使用卡密兑换订阅"
            }
        } catch (e: GopApiClient.ApiException) {
            // Only an expired session (401) logs the user out, stops the tunnel and drops tunnel
            // state; other errors keep the last config on screen.
            if (e.status == 401) {
                session.value = false
                isConnected.value = false
                VpnStarter.disconnect(appContext)
                forceTeardown()
            }
        } catch (_: Exception) {}
    }

    fun toggle() {
        viewModelScope.launch {
            val node = selectedNode ?: return@launch
            // Checked inside the coroutine so double taps during a connect are ignored and an
            // outdated client cannot connect.
            if (isBusy.value || upgradeRequired.value) return@launch
            isBusy.value = true
            try {
                if (isConnected.value) {
                    // Must be set before the service is stopped, because onVpnDisconnected may run
                    // as soon as the tunnel goes down and would otherwise toast an unexpected
                    // disconnect.
                    expectingDisconnect = true
                    // A failed server-side disconnect must not keep the local tunnel up.
                    runCatching { api.disconnect() }
                    monitor.stop()
                    VpnStarter.disconnect(appContext)
                    isConnected.value = false
                    activeLeaseJson = null
                    activeWgPrivate = null
                    endpointIndex = 0
                    emitToast("已安全断开")
                } else {
                    // Prefers "wg" when the node offers it and falls back to "hy2" otherwise.
                    val proto = if (node.protocols.contains("wg")) "wg" else "hy2"
                    val kp = if (proto == "wg") WgKeyGen.generate() else null
                    val res = api.connect(node.id, proto, kp?.publicKeyB64)
                    val json = Json.encodeToString(Lease.serializer(), res)
                    // The consent dialog may be shown first, so the tunnel can come up later;
                    // onVpnConnected and onVpnError report the real outcome.
                    connectWithLease(json, kp?.privateKeyB64)
                    activeLeaseJson = json
                    activeWgPrivate = kp?.privateKeyB64
                    currentProto = proto
                    isConnected.value = true
                    monitor.start(res.endpoint.orEmpty(), res.expire_at)
                    emitToast("已连接 · ${node.name}")
                }
            } catch (e: GopApiClient.ApiException) {
                // Trial-expired 402 → guide to subscription instead of raw error.
                val msg = if (e.status == 402) "试用已结束，请在「我的」面板使用卡密兑换订阅"
                          else e.message ?: "连接失败"
                emitToast(msg, false)
            } catch (_: Exception) {
                emitToast("连接失败，请重试", false)
            } finally {
                isBusy.value = false
            }
        }
    }

    /** Called by the host when the VpnService actually came up. */
    fun onVpnConnected() { isConnected.value = true; isBusy.value = false }

    /** Called when the VPN tunnel tears down (revoke / stop). Distinguishes an intentional disconnect. */
    fun onVpnDisconnected() {
        // Read before clearing the flag: a teardown counts as unexpected only if the tunnel was
        // marked up and no user disconnect was pending. The flag is reset on every teardown so it
        // cannot mask a later real drop.
        val unexpected = isConnected.value && !expectingDisconnect
        expectingDisconnect = false
        isConnected.value = false
        isBusy.value = false
        // Every teardown, intended or not, drops the lease and stops the monitor so no rotation or
        // silent reconnect fires for a dead tunnel.
        forceTeardown()
        if (unexpected) emitToast("隧道已断开，请重新连接", false)
    }

    fun onVpnError() { isBusy.value = false; isConnected.value = false; forceTeardown(); emitToast("隧道启动失败，请重试", false) }

    /** Hard reset of all tunnel / monitor / lease state. */
    private fun forceTeardown() {
        activeLeaseJson = null
        activeWgPrivate = null
        endpointIndex = 0
        monitor.stop()
    }

    fun redeem(code: String) {
        viewModelScope.launch { redeemJob(code, this@GopViewModel) }
    }

    /** Check for updates; shows the result in the profile message. */
    fun checkUpdate() {
        viewModelScope.launch {
            profileMsg.value = "正在检查更新…"
            try {
                val cfg = api.getConfig()
                profileMsg.value = if (versionBelow(clientVersion, cfg.min_version)) {
                    "发现新版本 v${cfg.min_version}（当前 v${clientVersion}）\n请从官网下载最新版"
                } else {
                    "已是最新版本 v${clientVersion}"
                }
            } catch (e: Exception) {
                profileMsg.value = e.message ?: "检查失败，请重试"
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            isBusy.value = true
            try {
                // The server-side disconnect may fail without stopping the local tunnel stop and
                // logout that follow.
                runCatching { api.disconnect() }
                VpnStarter.disconnect(appContext)
                api.logout()
            } catch (_: Exception) {} finally {
                // Always reset to the logged-out state.
                forceTeardown()
                isConnected.value = false
                isBusy.value = false
                session.value = false
                registerMode.value = false
                loginError.value = null
                codeHint.value = ""
                codeCooldown.value = 0
                cardCode.value = ""
                profileMsg.value = ""
                accessText.value = ""
                nodes.value = emptyList()
                selectedId.value = 0
                emitToast("已退出登录")
            }
        }
    }

}

/*
 * Drives the app end to end through its UI against GopApiStub and the Robolectric VPN shadows. The
 * flows are sign-in, connect and disconnect, plus the failure paths: refused consent, revoked
 * tunnel, ended trial, unreachable server, lost session, dead endpoints and the version gate.
 * Tests check what was built by parsing the first outbound of the rendered configs. They compare
 * it with the lease the stub keeps in api.leases, then check the view model's state and the
 * messages on screen.
 */
package com.fenvinia.android

import android.app.Activity
import android.content.Intent
import com.fenvinia.android.data.SecureStore
import com.fenvinia.android.stubs.GopApiStub
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest : AppTest() {
    private fun outbound(config: String) = Json.parseToJsonElement(config).jsonObject["outbounds"]!!.jsonArray[0].jsonObject
    private fun field(config: String, key: String) = outbound(config)[key]!!.jsonPrimitive.content
    /**
     * The tunnel counts as up once the running service holds a core.
     */
    private fun tunnelUp() = until { service?.get()?.core != null }

    /** Answers the system's VPN consent dialog. */
    private fun consent(result: Int) {
        val activity = shadowOf(rule.activity)
        // Waits until the activity has started the consent intent for a result, then receiveResult
        // hands it the given code as the system dialog would.
        until { activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, result, null)
    }

    @Test
    fun wgConnectsAfterConsentAndDisconnects() {
        registerAndSignIn()
        waitFor("东京 01")
        // A non-null prepare result makes VpnService.prepare ask for consent, so the consent step
        // below is reached.
        ShadowVpnService.setPrepareResult(Intent())
        tap("一键连接")
        consent(Activity.RESULT_OK)
        waitFor("已连接 · 东京 01")
        tunnelUp()
        val config = configs.single()
        val lease = api.leases.values.single()
        assertEquals("wireguard", field(config, "type"))
        assertEquals(lease.json["endpoint"]!!.jsonPrimitive.content, "127.0.0.1:" + field(config, "server_port"))
        val key = X25519PrivateKeyParameters(Base64.getDecoder().decode(field(config, "private_key")))
        // The config's private key must pair with the public key the app sent in connect, which
        // the stub recorded as clientPublicKey.
        assertEquals(lease.clientPublicKey, Base64.getEncoder().encodeToString(key.generatePublicKey().encoded))

        tap("断 开")
        waitFor("已安全断开")
        until { service == null }
        assertNull(SecureStore(app).loadLease())
        assertTrue(api.leases.isEmpty())
        assertFalse(vm.isConnected.value)
        // A disconnect the user asked for must not show the tunnel-lost message.
        assertFalse(shows("隧道已断开"))
    }

    @Test
    fun hy2OnlyNodeRendersThePinnedCertificate() {
        registerAndSignIn()
        waitFor("新加坡 01")
        tap("新加坡 01")
        tap("一键连接")
        waitFor("已连接 · 新加坡 01")
        tunnelUp()
        val lease = api.leases.values.single()
        assertEquals("hysteria2", field(configs.single(), "type"))
        assertEquals(lease.json["hy_cert_pem"], outbound(configs.single())["tls"]!!.jsonObject["certificate"]!!.jsonArray.single())
        // A hysteria2 connect sends no WireGuard key, and the stub stores an empty key as null.
        assertNull(lease.clientPublicKey)
    }

    @Test
    fun endedTrialCannotConnect() {
        api.trialSeconds = 0
        // Verify reads trialSeconds, so zero gives an account whose trial is over at once. The
        // finally restores 30 minutes for any later account.
        try { registerAndSignIn() } finally { api.trialSeconds = 30 * 60L }
        waitFor("试用已结束 · 请使用卡密兑换订阅")
        tap("一键连接")
        waitFor("试用已结束，请在「我的」面板使用卡密兑换订阅")
        assertNull(service)
    }

    @Test
    fun refusedConsentAndRevokedTunnelAreReported() {
        registerAndSignIn()
        waitFor("东京 01")
        ShadowVpnService.setPrepareResult(Intent())
        tap("一键连接")
        consent(Activity.RESULT_CANCELED)
        waitFor("隧道启动失败，请重试")
        assertFalse(vm.isConnected.value)
        assertNull(service)
        // The tunnel monitor stops with the failed start: no probe within one probe interval.
        api.probes.set(0)
        Thread.sleep(6_000)
        assertEquals(0, api.probes.get())

        // A null prepare result means consent is already given, so this connect goes straight to
        // the tunnel.
        ShadowVpnService.setPrepareResult(null)
        tap("一键连接")
        tunnelUp()
        // onRevoke is the call the system makes when it takes the VPN away.
        service!!.get().onRevoke()
        waitFor("隧道已断开，请重新连接")
        assertFalse(vm.isConnected.value)
    }

    @Test
    fun unreachableServerOrExpiredSessionStillStopsTheTunnel() {
        registerAndSignIn()
        waitFor("东京 01")
        tap("一键连接")
        tunnelUp()
        api.stop()
        try {
            // The server can't be reached during this disconnect, yet the tunnel must still stop.
            // The finally restarts the server for the steps and teardown that follow.
            tap("断 开")
            until { service == null }
        } finally {
            api.start()
        }
        assertFalse(vm.isConnected.value)

        tap("一键连接")
        tunnelUp()
        // A restarted server has forgotten the session, so the next config load answers 401.
        api.stop()
        // The old server is stopped first because the new one binds the same default port.
        api = GopApiStub().start()
        runBlocking { vm.loadConfig() }
        until { service == null }
        assertFalse(vm.isConnected.value)
        assertFalse(vm.session.value)
        assertFalse(shows("隧道已断开"))
    }

    @Test
    fun deadEndpointsRotateOnceThenFailOverAndRecover() {
        registerAndSignIn()
        waitFor("东京 01")
        tap("一键连接")
        tunnelUp()
        api.stopEcho()
        try {
            waitFor("线路质量劣化，已无感切换抗封锁通道", 60_000)
        } finally {
            // Healthy again, but silent as tunnel servers are: a probe gets no echo.
            api.startEcho(reply = false)
        }
        waitFor("网络已恢复，切回高速通道", 90_000)
        // There are four configs: the first wg endpoint, one rotation to the second, failover to
        // hysteria2, then back to the first wg endpoint on recovery.
        until { configs.size == 4 }
        assertEquals(
            listOf("wireguard:47820", "wireguard:47821", "hysteria2:47443", "wireguard:47820"),
            configs.map { field(it, "type") + ":" + field(it, "server_port") },
        )
        assertFalse(shows("隧道已断开"))
    }

    @Test
    fun leaseThatCannotRenderIsAFailedStart() {
        // An endpoint with no port can't be rendered, so the service starts but never gets a core.
        VpnStarter.startVpn(app, """{"protocol":"wg","endpoint":"no-port"}""", "a2V5")
        waitFor("隧道启动失败，请重试")
        assertNull(service!!.get().core)
    }

    @Test
    fun versionGateHidesNodesOnlyBelowTheMinimum() {
        registerAndSignIn()
        waitFor("东京 01")
        try {
            // Each case pairs a minimum with whether the app falls below it. 1.0.1 and 1.1.0-beta
            // gate, while 1.0, 0.9.9 and an empty minimum don't, which puts the app at or above
            // 1.0 and below 1.0.1. The minimum doubles as the assertion message.
            for ((min, below) in listOf("1.0.1" to true, "1.0" to false, "" to false, "0.9.9" to false, "1.1.0-beta" to true)) {
                api.minVersion = min
                runBlocking { vm.loadConfig() }
                assertEquals(min, below, vm.upgradeRequired.value)
                assertEquals(min, below, vm.nodes.value.isEmpty())
            }
        } finally {
            api.minVersion = "1.0.0"
        }
        // The restore in finally is not followed by a reload, so the gate from the last case,
        // 1.1.0-beta, is still on screen.
        waitFor("当前版本过低，请升级到 v1.1.0-beta 以上后继续使用")
    }
}

package com.fenvinia.android.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TunnelMonitor — probe daemon + failover decision state machine.
 *
 * Pure Kotlin, no Android framework dependencies.
 */
class TunnelMonitor(
    private val scope: CoroutineScope,
    private val onSwitchFallback: () -> Unit,
    private val onRecoverPrimary: () -> Unit,
    private val onRotateEndpoint: () -> Unit,
    private val onLeaseExpiring: () -> Unit,
) {
    private companion object {
        const val PROBE_INTERVAL_MS        = 5_000L
        const val LATENCY_THRESHOLD_MS     = 400
        const val LOSS_THRESHOLD_PCT       = 30.0
        const val DEGRADE_STREAK           = 3
        const val RECOVER_STREAK           = 5
        const val PROBE_TIMEOUT_MS         = 1_500
    }

    @Volatile private var endpoint: String = ""
    @Volatile private var leaseExpireUnix: Long = 0
    @Volatile var onFallback: Boolean = false
        private set
    private var badStreak  = 0
    private var goodStreak = 0
    /** Set once we've rotated for the current degraded episode (rotate-before-fallback). */
    private var rotated    = false
    private var job: Job?  = null

    fun start(endpoint: String, leaseExpireUnix: Long) {
        // Cancel the previous loop before resetting state, so an old probe loop never acts on the
        // new endpoint's counters.
        stop()
        this.endpoint        = endpoint
        this.leaseExpireUnix = leaseExpireUnix
        onFallback  = false
        badStreak   = 0
        goodStreak  = 0
        // rotated is kept: an endpoint rotation restarts the monitor in the middle of its degraded
        // episode, and the next bad run must fail over instead of rotating again.
        job = scope.launch(Dispatchers.IO) {
            delay(1_000L) // first probe fast
            while (isActive) {
                probeOnce()
                delay(PROBE_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun notifyFallback() {
        onFallback = true
        badStreak  = 0
    }

    fun notifyPrimary() {
        onFallback  = false
        goodStreak  = 0
        // Clearing rotated means the next degraded episode rotates again before falling back.
        rotated     = false
    }
    fun notifyProtocolActive(protocol: String) {
        // Only "hy2" counts as fallback; every other protocol is treated as primary.
        if (protocol == "hy2") notifyFallback() else notifyPrimary()
    }

    private suspend fun probeOnce() {
        // Snapshot the endpoint so a concurrent start() cannot change it mid-probe.
        val ep = endpoint
        if (ep.isEmpty()) return

        val now = System.currentTimeMillis() / 1000
        // Fires once, 60 s before expiry. Zeroing the lease stops repeat callbacks until start()
        // supplies a new one.
        if (leaseExpireUnix > 0 && now > leaseExpireUnix - 60) {
            leaseExpireUnix = 0
            withContext(Dispatchers.Main) { onLeaseExpiring() }
        }

        val (latency, lossPct, timeout) = probe(ep)

        if (timeout || latency > LATENCY_THRESHOLD_MS || lossPct > LOSS_THRESHOLD_PCT) {
            goodStreak = 0
            badStreak++
            if (!onFallback && badStreak >= DEGRADE_STREAK) {
                // The first degraded run rotates the endpoint. Only a second run of three bad
                // probes after rotation switches to fallback, so about six bad probes (roughly 30
                // s) pass before failover.
                if (!rotated) {
                    // First degradation → rotate endpoint and retry primary.
                    rotated = true
                    badStreak = 0
                    withContext(Dispatchers.Main) { onRotateEndpoint() }
                } else {
                    // Still bad after rotation → finally fall back to hysteria2.
                    rotated   = false
                    badStreak = 0
                    withContext(Dispatchers.Main) { onSwitchFallback() }
                }
            }
        } else {
            badStreak = 0
            goodStreak++
            if (onFallback && goodStreak >= RECOVER_STREAK) {
                goodStreak = 0
                rotated    = false
                withContext(Dispatchers.Main) { onRecoverPrimary() }
            }
        }
    }

    private fun probe(endpoint: String): Triple<Int, Double, Boolean> {
        // An unparseable endpoint is reported as a full-loss timeout, so it drives failover like a
        // dead server.
        val (host, port) = parseEndpoint(endpoint) ?: return Triple(9999, 100.0, true)
        var ok = 0
        var replies = 0
        var totalMs = 0L
        repeat(3) {
            val start = System.currentTimeMillis()
            try {
                DatagramSocket().use { s ->
                    s.soTimeout = PROBE_TIMEOUT_MS
                    s.connect(InetSocketAddress(host, port))
                    val pkt = DatagramPacket(ByteArray(16), 16)
                    s.send(pkt)
                    try {
                        s.receive(DatagramPacket(ByteArray(16), 16))
                        replies++
                        totalMs += System.currentTimeMillis() - start
                    } catch (e: SocketTimeoutException) {
                        // UDP server may not echo back; a successful send still counts
                    }
                    // A send with no reply still counts as success, so loss reflects only send
                    // failures. Latency is averaged over the echoed attempts only, so the 1500 ms
                    // wait of a server that never echoes is not taken for latency.
                    ok++
                }
            } catch (e: SocketException) {
                // ignore — counts as packet loss
            } catch (e: Exception) {
                // ignore
            }
        }
        // Loss is the share of the three attempts that failed. For example, ok=2 gives 33.3%,
        // which is above 30% and counts as bad, while ok=3 gives 0%.
        return if (ok == 0) Triple(9999, 100.0, true)
        else Triple(if (replies == 0) 0 else (totalMs / replies).toInt(), ((3 - ok).toDouble() / 3) * 100, false)
    }

    /** IPv4 host:port → host:port; IPv6 [::1]:port → ::1:port. */
    private fun parseEndpoint(endpoint: String): Pair<String, Int>? {
        val s = endpoint.trim()
        if (s.startsWith("[")) {
            val end = s.indexOf(']')
            if (end <= 0) return null
            val host = s.substring(1, end)
            val portStr = if (end + 1 < s.length && s[end + 1] == ':') s.substring(end + 2) else ""
            val port = portStr.toIntOrNull() ?: return null
            return host to port
        }
        val idx = s.lastIndexOf(':')
        // lastIndexOf keeps any earlier colons in the host. idx<=0 rejects an empty host, and a
        // trailing colon means there is no port.
        if (idx <= 0 || idx == s.length - 1) return null
        val port = s.substring(idx + 1).toIntOrNull() ?: return null
        if (port <= 0 || port >= 65536) return null
        return s.substring(0, idx) to port
    }
}

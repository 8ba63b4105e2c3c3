/*
 * Turns a lease into a sing-box JSON configuration string. render first validates the fields the
 * lease's protocol needs and picks the node host, then resolves it to an IP with resolveNodeIp. It
 * builds a protocol-specific outbound map and wraps it in a full configuration tree of maps and
 * lists. toJsonElement then converts that tree for serialization. Every validation or resolution
 * failure surfaces as IllegalArgumentException, so no partial config is ever returned.
 */
package com.fenvinia.android.vpn

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * sing-box JSON 组装：
 *  - TUN 入站 system 栈 + auto_route / strict_route，MTU 1280；
 *  - 出站：wg → wireguard（peer_public_key / local_address）；hy2 → hysteria2 + TLS
 *    pin 服务端证书（hy_cert_pem，insecure=false）；
 *  - 节点地址预解析成纯 IP，并把 `<节点ip>/32`（IPv6 为 /128）设 **direct 出站**，防路由环绕
 *    （节点流量不打回 TUN）；
 *  - DNS 统一交隧道内的 `udp://10.66.0.53`；
 *  - `route.final` 走隧道出站 → 全部用户流量进隧道。
 */
object BoxTunnel {

    const val GOP_DNS = "10.66.0.53"

    fun render(lease: Lease, wgPrivateKey: String?): String {
        // wg takes the host from its endpoint and hy2 from hy_host. A malformed wg endpoint, a
        // blank hy2 host or any other protocol value throws before any DNS lookup happens.
        val host = when (lease.protocol) {
            "wg" -> parseEndpoint(lease.endpoint)?.first
                ?: throw IllegalArgumentException("WG 端点非法: ${lease.endpoint}")
            "hy2" -> lease.hy_host?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("节点地址缺失，拒绝连接")
            else -> throw IllegalArgumentException("未知协议: ${lease.protocol}")
        }
        // 节点 IP 预解析（IP 字面量直用；域名走 system DNS）
        val nodeIp = resolveNodeIp(host) ?: throw IllegalArgumentException("节点地址解析失败: $host")

        // The wg branch rejects a blank private key, a blank server public key or a blank
        // client_ip before building the wireguard map.
        val outbound: Map<String, Any?> = if (lease.protocol == "wg") {
            if (wgPrivateKey.isNullOrBlank()) throw IllegalArgumentException("WG 协议缺少临时私钥")
            if (lease.server_pub.isNullOrBlank()) throw IllegalArgumentException("WG 协议缺少服务端公钥")
            val localAddr = lease.client_ip?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("服务端未下发隧道地址，拒绝连接")
            // The endpoint is parsed again here to take its port; the host from the first parse is
            // already in nodeIp.
            val ep = parseEndpoint(lease.endpoint)
            mapOf(
                "type" to "wireguard",
                "tag" to "gop-out",
                "server" to nodeIp,
                "server_port" to (ep?.second ?: 51820),
                "local_address" to localAddr,
                "private_key" to wgPrivateKey,
                "peer_public_key" to lease.server_pub,
                "mtu" to 1280,
            )
        } else {
            // The PEM is pinned as the only trusted certificate with insecure=false. hy_port and
            // hy_token are passed unchecked, so a null one becomes JSON null through
            // toJsonElement.
            val certPem = lease.hy_cert_pem
            if (certPem.isNullOrBlank()) throw IllegalArgumentException("hy2 节点缺少 pin 证书，拒绝建立隧道")
            mapOf(
                "type" to "hysteria2",
                "tag" to "gop-out",
                "server" to nodeIp,
                "server_port" to lease.hy_port,
                "password" to lease.hy_token,
                "tls" to mapOf(
                    "enabled" to true,
                    "server_name" to "gop-vpn-node",
                    "insecure" to false,
                    "certificate" to listOf(certPem),
                ),
            )
        }

        // Both outbound maps share the tag gop-out, so route.final reaches the tunnel whichever
        // protocol was chosen.
        val config: Map<String, Any?> = mapOf(
            "log" to mapOf("level" to "warn"),
            // DNS：只用 gop 解析器（ipv4_only），所有查询都交给它，不回落公共 DNS。
            "dns" to mapOf(
                "servers" to listOf(
                    mapOf("tag" to "gop", "type" to "udp", "server" to GOP_DNS, "strategy" to "ipv4_only"),
                ),
                "rules" to listOf(
                    mapOf("outbound" to "any", "server" to "gop"),
                ),
            ),
            "inbounds" to listOf(
                mapOf(
                    "type" to "tun",
                    "tag" to "tun-in",
                    "stack" to "system",
                    "auto_route" to true,
                    "strict_route" to true,
                    "mtu" to 1280,
                ),
            ),
            "outbounds" to listOf(
                outbound,
                mapOf("type" to "direct", "tag" to "direct"),
                mapOf("type" to "block", "tag" to "block"),
            ),
            "route" to mapOf(
                // 节点 IP 绑 direct（防环路）；其余走隧道出站。
                "rules" to listOf(
                    mapOf("ip_cidr" to listOf(if (nodeIp.contains(':')) "$nodeIp/128" else "$nodeIp/32"), "outbound" to "direct"),
                ),
                "final" to "gop-out",
            ),
        )
        return Json.encodeToString(JsonElement.serializer(), toJsonElement(config))
    }

    // 把 Map/List/基本类型组成的树转成 JsonElement（Any 没有现成的序列化器）。
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        // Map keys are stringified with toString, and any Iterable becomes an array. Unknown types
        // fall back to their string form, so the conversion never throws.
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }

    /** 解析 `host:port`，支持 `[v6]:port`；非法返回 null。 */
    fun parseEndpoint(endpoint: String?): Pair<String, Int>? {
        if (endpoint == null) return null
        val trimmed = endpoint.trim()
        if (trimmed.startsWith("[")) {
            val close = trimmed.indexOf(']')
            // Since the string starts with '[', close can only be 0 or less when there is no ']'
            // at all. For example, "[::1]:443" gives ("::1", 443), while "[::1]" has an empty port
            // and returns null.
            if (close <= 0) return null
            val host = trimmed.substring(1, close)
            val rest = trimmed.substring(close + 1)
            val port = (if (rest.startsWith(":")) rest.substring(1) else "").toIntOrNull() ?: return null
            if (port !in 1..65535) return null
            return host to port
        }
        // host:port，以最后一个冒号分隔端口
        val idx = trimmed.lastIndexOf(':')
        if (idx <= 0 || idx == trimmed.length - 1) return null
        val port = trimmed.substring(idx + 1).toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        return trimmed.substring(0, idx) to port
    }

    /**
     * Literals are returned unchanged, IPv6 included. For hostnames only the first 4-byte (IPv4)
     * address is kept, so an IPv6-only host or a lookup error yields null, which render turns into
     * an exception.
     */
    private fun resolveNodeIp(host: String): String? {
        if (isIpLiteral(host)) return host
        return try {
            InetAddress.getAllByName(host).firstOrNull { it.address.size == 4 }?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun isIpLiteral(host: String): Boolean {
        if (host.contains(':')) return true // v6
        val p = host.split('.')
        if (p.size != 4) return false
        return p.all { it.isNotEmpty() && it.all(Char::isDigit) && it.toIntOrNull() in 0..255 }
    }
}

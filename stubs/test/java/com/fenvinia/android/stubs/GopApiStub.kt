/*
 * handle reads each request's JSON body, with a blank body meaning an empty object, and its bearer
 * token. It runs route while holding the stub's lock, answers a Fail with its own status and
 * answers any other exception with 400. route serves register, verify and login without a session
 * and needs a known token for every other path. connect stores the issued lease under that token
 * in leases, where the tests read it. start must come before any request; startEcho binds one UDP
 * socket per distinct endpoint port in the seed and does nothing while sockets are open, and
 * nodeView probes them on every config request.
 */
package com.fenvinia.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * Stand-in for the Gop API server, which can't be had here: a small HTTP server on this machine's
 * loopback that does the work in memory. Accounts get a 6-digit code that the answer carries (a
 * server without mail delivery), verify activates them with a 30-minute trial, sessions are tokens;
 * config gives the nodes and the account's access; connect leases a node (wg or hy2), redeem adds a
 * card's days or months to the subscription. A UDP echo on the nodes' endpoint ports counts
 * TunnelMonitor's probes and answers them, or stays silent as a tunnel server does. Nodes, cards
 * and the hy2 certificate come from stubs/seed.json.
 */
class GopApiStub(private val port: Int = 8765, seed: File = File("stubs/seed.json")) {
    /** Settings: the server's minimum client version, and the trial length of new accounts. */
    @Volatile var minVersion = "1.0.0"
    @Volatile var trialSeconds = 30 * 60L

    class Lease(val json: JsonObject, val clientPublicKey: String?)
    private class Account(var password: String, var code: String, var active: Boolean = false) {
        var trialEnd = 0L
        var subEnd = 0L
    }
    private class Fail(val status: Int, message: String) : Exception(message)

    private val seedJson = Json.parseToJsonElement(seed.readText()).jsonObject
    private val nodes = seedJson["nodes"]!!.jsonArray.map { it.jsonObject }
    private val cards = seedJson["cards"]!!.jsonArray.associate { it.jsonObject["code"]!!.jsonPrimitive.content to it.jsonObject }
    private val usedCards = HashSet<String>()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    /** The live lease of each session, as the server keeps it. */
    val leases = ConcurrentHashMap<String, Lease>()
    private val random = SecureRandom()
    private val serverPublicKey = Base64.getEncoder().encodeToString(X25519PrivateKeyParameters(random).generatePublicKey().encoded)
    private val loopback = InetAddress.getLoopbackAddress()
    private var http: HttpServer? = null
    private val echoes = ArrayList<DatagramSocket>()
    /** Packets the endpoint ports have received. */
    val probes = AtomicInteger()
    private var serial = 0L

    fun start(): GopApiStub {
        http = HttpServer.create(InetSocketAddress(loopback, port), 0).apply {
            createContext("/api/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
        startEcho()
        return this
    }

    fun stop() {
        http?.stop(0)
        stopEcho()
    }

    fun startEcho(reply: Boolean = true) = synchronized(echoes) {
        if (echoes.isNotEmpty()) return
        val ports = nodes.flatMap { n -> endpoints(n, "wg") + endpoints(n, "hy2") }.map { it.substringAfterLast(':').toInt() }
        for (p in ports.distinct()) {
            val socket = DatagramSocket(InetSocketAddress(loopback, p))
            echoes += socket
            thread(isDaemon = true) {
                val buf = ByteArray(1500)
                runCatching { while (true) DatagramPacket(buf, buf.size).also { socket.receive(it); probes.incrementAndGet(); if (reply) socket.send(it) } }
            }
        }
    }

    fun stopEcho() = synchronized(echoes) {
        echoes.forEach { it.close() }
        echoes.clear()
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val req = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) { route(ex.requestURI.path.removePrefix("/api/"), req, token) }
        } catch (e: Fail) {
            e.status to buildJsonObject { put("error", e.message) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", "请求无效：${e.message}") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, req: JsonObject, token: String?): JsonObject {
        fun str(key: String) = req[key]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
        val email = str("email")
        val now = System.currentTimeMillis() / 1000
        when (path) {
            "auth/register" -> {
                if (!email.contains('@')) throw Fail(400, "邮箱格式不正确")
                if (str("password").length < 6) throw Fail(400, "密码至少 6 位")
                if (accounts[email]?.active == true) throw Fail(409, "该邮箱已注册")
                val code = "%06d".format(random.nextInt(1_000_000))
                accounts[email] = Account(str("password"), code)
                return buildJsonObject { put("code", code) }
            }
            "auth/verify" -> {
                val account = accounts[email] ?: throw Fail(404, "请先获取验证码")
                if (account.active || account.code != str("code")) throw Fail(400, "验证码错误")
                account.active = true
                account.trialEnd = now + trialSeconds
                return newSession(email)
            }
            "auth/login" -> {
                val account = accounts[email]
                if (account == null || account.password != str("password")) throw Fail(401, "邮箱或密码错误")
                if (!account.active) throw Fail(428, "账号尚未激活")
                return newSession(email)
            }
        }
        val account = token?.let { sessions[it] }?.let { accounts[it] } ?: throw Fail(401, "登录已失效，请重新登录")
        return when (path) {
            "auth/logout" -> { sessions.remove(token); leases.remove(token); JsonObject(emptyMap()) }
            "config" -> buildJsonObject {
                put("min_version", minVersion)
                putJsonArray("nodes") { nodes.forEach { add(nodeView(it)) } }
                put("access", buildJsonObject {
                    when {
                        account.subEnd > now -> { put("access", "subscription"); put("expire_at", account.subEnd) }
                        account.trialEnd > now -> { put("access", "trial"); put("trial_remain_sec", account.trialEnd - now) }
                        else -> put("access", "ended")
                    }
                })
            }
            "connect" -> connect(token, account, req["node_id"]?.jsonPrimitive?.longOrNull, str("protocol"), str("wg_public_key"), now)
            "disconnect" -> { leases.remove(token); JsonObject(emptyMap()) }
            "redeem" -> {
                val card = cards[str("code")] ?: throw Fail(404, "卡密无效")
                if (!usedCards.add(str("code"))) throw Fail(409, "该卡密已被使用")
                val days = card["days"]?.jsonPrimitive?.int ?: 0
                val months = card["months"]?.jsonPrimitive?.int ?: 0
                account.subEnd = maxOf(now, account.subEnd) + (days + 30L * months) * 86_400
                buildJsonObject { put("days", days); put("months", months); put("orderNo", "GOP%d%04d".format(now, ++serial)) }
            }
            else -> throw Fail(404, "未知接口：$path")
        }
    }

    private fun newSession(email: String): JsonObject {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = email
        return buildJsonObject { put("token", token) }
    }

    private fun endpoints(node: JsonObject, protocol: String): List<String> = when (val v = node[protocol]) {
        null -> emptyList()
        is JsonArray -> v.map { it.jsonPrimitive.content }
        else -> listOf(v.jsonPrimitive.content)
    }

    /** A node as the client sees it; reachable and latency come from probing its first endpoint. */
    private fun nodeView(node: JsonObject) = buildJsonObject {
        listOf("id", "name", "flag", "line", "country", "city").forEach { k -> node[k]?.let { put(k, it) } }
        val protocols = listOf("wg", "hy2").filter { endpoints(node, it).isNotEmpty() }
        putJsonArray("protocols") { protocols.forEach { add(JsonPrimitive(it)) } }
        val latency = probe(endpoints(node, protocols.first()).first())
        put("reachable", latency != null)
        put("latency_ms", latency)
    }

    private fun probe(endpoint: String): Int? = runCatching {
        DatagramSocket().use { s ->
            s.soTimeout = 300
            val start = System.nanoTime()
            s.connect(InetSocketAddress(endpoint.substringBeforeLast(':'), endpoint.substringAfterLast(':').toInt()))
            s.send(DatagramPacket(ByteArray(8), 8))
            s.receive(DatagramPacket(ByteArray(8), 8))
            ((System.nanoTime() - start) / 1_000_000).toInt()
        }
    }.getOrNull()

    private fun connect(token: String, account: Account, nodeId: Long?, protocol: String, clientKey: String, now: Long): JsonObject {
        val node = nodes.firstOrNull { it["id"]!!.jsonPrimitive.long == nodeId } ?: throw Fail(404, "节点不存在")
        if (account.subEnd <= now && account.trialEnd <= now) throw Fail(402, "试用已结束，请兑换订阅")
        val eps = endpoints(node, protocol).ifEmpty { throw Fail(400, "节点不支持协议：$protocol") }
        val id = ++serial
        val lease = buildJsonObject {
            put("lease_id", id)
            put("protocol", protocol)
            put("expire_at", now + 3600)
            put("endpoint", eps.first())
            if (protocol == "wg") {
                if (runCatching { Base64.getDecoder().decode(clientKey).size }.getOrNull() != 32) throw Fail(400, "缺少客户端公钥")
                putJsonArray("endpoints") { eps.forEach { add(JsonPrimitive(it)) } }
                put("server_pub", serverPublicKey)
                put("client_ip", "10.66.0.${2 + id % 250}/32")
                put("allowed_ips", "0.0.0.0/0")
                put("keepalive", 25)
            } else {
                put("hy_host", eps.first().substringBeforeLast(':'))
                put("hy_port", eps.first().substringAfterLast(':').toInt())
                put("hy_token", ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) })
                put("hy_cert_pem", seedJson["hy2_cert_pem"]!!.jsonPrimitive.content)
            }
        }
        leases[token] = Lease(lease, clientKey.ifEmpty { null })
        return lease
    }
}

package com.fenvinia.android.data

import android.content.Context
import com.fenvinia.android.vpn.Lease
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Gop API：HTTP + JSON；会话 token 存在应用偏好里，重启后仍在。所有请求都在 IO 线程上。 */
class GopApiClient(context: Context, private val baseUrl: String) {
    private val prefs = context.getSharedPreferences("gop_api", Context.MODE_PRIVATE)
    /**
     * Unknown keys are skipped, so new server fields don't break decoding of the classes below.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Any non-2xx answer, with the server's own message. */
    class ApiException(val status: Int, message: String) : Exception(message)

    /**
     * Property names match the JSON keys, hence latency_ms; defaults let missing keys decode
     * instead of failing.
     */
    @Serializable
    data class ClientNode(
        val id: Long,
        val name: String,
        val flag: String = "",
        val line: String = "",
        val country: String = "",
        val city: String = "",
        val protocols: List<String> = emptyList(),
        val reachable: Boolean = false,
        val latency_ms: Int? = null,
    )

    @Serializable
    data class Access(val access: String = "", val expire_at: Long = 0, val trial_remain_sec: Long = 0)

    @Serializable
    data class Config(val min_version: String = "", val nodes: List<ClientNode> = emptyList(), val access: Access = Access())

    @Serializable
    data class RedeemResult(val days: Int = 0, val months: Int = 0, val orderNo: String = "")

    @Serializable
    private data class Session(val token: String = "", val code: String? = null)

    /**
     * Only checks that a token is stored, not that the server still accepts it.
     */
    val hasSession: Boolean get() = prefs.getString("token", null) != null

    suspend fun login(email: String, password: String) =
        startSession(call("auth/login", buildJsonObject { put("email", email); put("password", password) }))

    /** Returns the code itself when the server has no mail delivery and answers with it, else null. */
    suspend fun register(email: String, password: String): String? =
        json.decodeFromString(Session.serializer(), call("auth/register", buildJsonObject { put("email", email); put("password", password) })).code

    suspend fun verify(email: String, code: String) =
        startSession(call("auth/verify", buildJsonObject { put("email", email); put("code", code) }))

    suspend fun logout() {
        // The token is removed in finally, so logout ends the local session even when the request
        // fails.
        try { call("auth/logout", JsonObject(emptyMap())) } finally { prefs.edit().remove("token").apply() }
    }

    suspend fun getConfig(): Config = json.decodeFromString(Config.serializer(), call("config", null))

    suspend fun connect(nodeId: Long, protocol: String, wgPublicKey: String?): Lease =
        json.decodeFromString(Lease.serializer(), call("connect", buildJsonObject {
            // A null wgPublicKey is sent as a JSON null rather than being left out.
            put("node_id", nodeId); put("protocol", protocol); put("wg_public_key", wgPublicKey)
        }))

    suspend fun disconnect() { call("disconnect", JsonObject(emptyMap())) }

    suspend fun redeemCard(code: String): RedeemResult =
        json.decodeFromString(RedeemResult.serializer(), call("redeem", buildJsonObject { put("code", code) }))

    private fun startSession(body: String) {
        prefs.edit().putString("token", json.decodeFromString(Session.serializer(), body).token).apply()
    }

    /** POST with a body, GET without one. */
    private suspend fun call(path: String, body: JsonObject?): String = withContext(Dispatchers.IO) {
        // Trimming lets the base work with or without a trailing slash: "base/" and "base" both
        // give "base/api/config".
        val c = URL(baseUrl.trimEnd('/') + "/api/" + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            // The stored token goes on every call, the login and register calls included.
            prefs.getString("token", null)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // toByteArray encodes as UTF-8, which matches the charset in the header.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = c.responseCode
            // errorStream can be null; orEmpty turns that into "" so the error branch still runs.
            val text = (if (status in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // Uses the "error" string from a JSON body; a body that isn't JSON or has no such
                // field falls back to "HTTP 503" (for status 503).
                val msg = runCatching { json.parseToJsonElement(text).jsonObject["error"]!!.jsonPrimitive.content }
                throw ApiException(status, msg.getOrDefault("HTTP $status"))
            }
            text
        } finally {
            // Runs on success, on ApiException and on I/O errors alike, so no connection is left
            // open.
            c.disconnect()
        }
    }
}

/*
 * Holds one lease as a kotlinx-serializable record, and every property has a default so decoding
 * succeeds when any key is absent.
 */
package com.fenvinia.android.vpn

import kotlinx.serialization.Serializable

/**
 * Property names are snake_case, so their serialized keys match them exactly without any renaming
 * annotation.
 */
@Serializable
data class Lease(
    val lease_id: Long = 0,
    val protocol: String = "",
    val expire_at: Long = 0,
    val endpoint: String? = null,
    val endpoints: List<String> = emptyList(),
    val server_pub: String? = null,
    val client_ip: String? = null,
    val allowed_ips: String? = null,
    val keepalive: Int = 25,
    val hy_host: String? = null,
    val hy_port: Int = 0,
    val hy_token: String? = null,
    val hy_cert_pem: String? = null
)

/*
 * Checks that BoxTunnel.render turns a wg or hy2 Lease into a sing-box JSON config with a tun
 * inbound, one outbound and the server's own address routed direct; that it throws
 * IllegalArgumentException for leases that can't make a tunnel; and that parseEndpoint splits host
 * and port or gives null.
 */
package com.fenvinia.android

import com.fenvinia.android.vpn.BoxTunnel
import com.fenvinia.android.vpn.Lease
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BoxTunnelTest {
    private val wg = Lease(protocol = "wg", endpoint = "10.1.2.3:51820", server_pub = "c2VydmVy", client_ip = "10.66.0.2/32")
    private val hy2 = Lease(protocol = "hy2", hy_host = "10.1.2.4", hy_port = 8443, hy_token = "t0k", hy_cert_pem = "PEM")

    private fun render(lease: Lease, key: String?) = Json.parseToJsonElement(BoxTunnel.render(lease, key)).jsonObject
    /**
     * A missing key fails the test with a NullPointerException from !! rather than with an
     * assertion message.
     */
    private fun JsonObject.at(key: String) = this[key]!!.jsonPrimitive.content
    private fun refused(lease: Lease, key: String? = "a2V5") =
        assertThrows(IllegalArgumentException::class.java) { BoxTunnel.render(lease, key) }

    @Test
    fun rendersWireguardAndHysteria2BehindTheTun() {
        val w = render(wg, "a2V5")
        val out = w["outbounds"]!!.jsonArray[0].jsonObject
        // Numbers come back as their text, so port 51820 compares as the string "51820".
        assertEquals(listOf("wireguard", "10.1.2.3", "51820", "a2V5", "c2VydmVy", "10.66.0.2/32"),
            listOf("type", "server", "server_port", "private_key", "peer_public_key", "local_address").map { out.at(it) })
        assertEquals("gop-out", w["route"]!!.jsonObject.at("final"))
        val direct = w["route"]!!.jsonObject["rules"]!!.jsonArray[0].jsonObject
        assertEquals("10.1.2.3/32", direct["ip_cidr"]!!.jsonArray[0].jsonPrimitive.content)
        assertEquals("direct", direct.at("outbound"))
        // A bracketed IPv6 endpoint loses its brackets and gets a /128 prefix.
        val v6 = render(wg.copy(endpoint = "[2001:db8::1]:51820"), "a2V5")["route"]!!.jsonObject["rules"]!!.jsonArray[0].jsonObject
        assertEquals("2001:db8::1/128", v6["ip_cidr"]!!.jsonArray[0].jsonPrimitive.content)
        assertEquals("tun", w["inbounds"]!!.jsonArray[0].jsonObject.at("type"))
        assertEquals(BoxTunnel.GOP_DNS, w["dns"]!!.jsonObject["servers"]!!.jsonArray[0].jsonObject.at("server"))

        // No private key is passed because hysteria2 needs none, while wg refuses a null key
        // below.
        val h = render(hy2, null)["outbounds"]!!.jsonArray[0].jsonObject
        assertEquals(listOf("hysteria2", "10.1.2.4", "8443", "t0k"), listOf("type", "server", "server_port", "password").map { h.at(it) })
        assertEquals("PEM", h["tls"]!!.jsonObject["certificate"]!!.jsonArray[0].jsonPrimitive.content)
    }

    @Test
    fun refusesWhatCannotMakeATunnel() {
        refused(wg.copy(protocol = "ss"))
        refused(wg, key = null)
        refused(wg.copy(server_pub = ""))
        refused(wg.copy(client_ip = null))
        refused(wg.copy(endpoint = "10.1.2.3"))
        // A certificate of only whitespace counts as missing.
        refused(hy2.copy(hy_cert_pem = " "))
        refused(hy2.copy(hy_host = null))
    }

    @Test
    fun parsesEndpoints() {
        assertEquals("fe80::1" to 51820, BoxTunnel.parseEndpoint("[fe80::1]:51820"))
        assertEquals("1.2.3.4" to 443, BoxTunnel.parseEndpoint(" 1.2.3.4:443 "))
        // Port 0, port 65536, an empty host or port, a non-numeric port and a missing port all
        // give null, and each bad input doubles as the assertion message.
        for (bad in listOf(null, "[fe80::1]", "[fe80::1]:0", "host:", ":80", "host:65536", "host:x")) {
            assertNull(bad, BoxTunnel.parseEndpoint(bad))
        }
    }
}

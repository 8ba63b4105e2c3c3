package singbox

import android.os.ParcelFileDescriptor
import java.io.Closeable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stand-in for the sing-box core, a native library that can't run here. It takes the rendered
 * config and the TUN, refuses a config that isn't valid JSON with a tun inbound and the outbound
 * that route.final names, and runs nothing.
 */
class BoxCore(val config: String, val tun: ParcelFileDescriptor) : Closeable {
    init {
        val root = Json.parseToJsonElement(config).jsonObject
        fun list(key: String) = (root[key] as? JsonArray).orEmpty().map { it.jsonObject }
        require(list("inbounds").any { it["type"]?.jsonPrimitive?.content == "tun" }) { "no tun inbound" }
        val final = root["route"]?.jsonObject?.get("final")?.jsonPrimitive?.content
        require(final == "gop-out" && list("outbounds").any { it["tag"]?.jsonPrimitive?.content == final }) {
            "route.final names no outbound: $final"
        }
    }

    override fun close() {}
}

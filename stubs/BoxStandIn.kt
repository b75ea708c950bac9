// Stands in for the home-router measurement box (a device): ubus JSON-RPC over HTTPS with a self-signed certificate.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf

/**
 * The box on port 443 of [address]: POST /ubus (session, uci, luci, simetbox, simet_ma) and
 * GET /simet/app_link. Its uci configuration lives in memory: `uci set` stages a change, `uci commit`
 * moves it into [committed]. Its TWAMP measurement sends UDP datagrams to the reflector on
 * [reflectorPort] of the requested server and times their echoes.
 */
class BoxStandIn(val address: String = "127.0.0.2", var rootPassword: String = "admin") : AutoCloseable {
    val sessions = mutableSetOf<String>()
    val committed = mutableMapOf<String, JsonObject>()
    private val pending = mutableMapOf<String, JsonObject>()
    var periodMinutes = "240"
    var reflectorPort = 862
    var twampPackets = 200
    /** null: an engine that does not report the box's id */
    var simetboxId: String? = "a4b1c2d3e4f5"
    /** when set, every call that needs a session is refused with ubus status 6 (permission denied) */
    var refusing = false
    private var twampStatus = 4 // 4: no result (error), 5: measuring, 0: done
    private var twampResults = JsonArray()
    private val server: MockWebServer

    init {
        committed["network"] = config(
            "lan" to section("interface", "proto" to "static", "ipaddr" to address, "netmask" to "255.0.0.0"),
            "wan" to section("interface", "proto" to "pppoe", "username" to "cliente", "password" to "provedor"),
            "wan6" to section("interface", "proto" to "dhcpv6"))
        committed["dhcp"] = config(
            "lan" to section("dhcp", "interface" to "lan", "start" to "100", "limit" to "150", "leasetime" to "12h"))
        committed["wireless"] = config(
            "radio0" to section("wifi-device", "hwmode" to "11g", "channel" to "6"),
            "radio1" to section("wifi-device", "hwmode" to "11a", "channel" to "36"),
            "default_radio0" to section("wifi-iface", "device" to "radio0", "network" to "lan", "mode" to "ap",
                "ssid" to "Casa", "encryption" to "psk2+ccmp", "key" to "segredo123"),
            "default_radio1" to section("wifi-iface", "device" to "radio1", "network" to "lan", "mode" to "ap",
                "ssid" to "Casa-5G", "encryption" to "none", "disabled" to "1"))
        committed["system"] = config(
            "cfg01e48a" to section("system", "hostname" to "roteador", "description" to "Roteador da sala"))

        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(address).build()
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BoxStandIn) {
                when (request.path) {
                    "/ubus" -> json(ubus(JsonParser.parseString(request.body.readUtf8()).asJsonObject))
                    "/simet/app_link" -> json(JsonObject().apply { addProperty("description", description()) })
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // another build on this machine may hold the port for a while
        server = bind {
            MockWebServer().apply {
                useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
                this.dispatcher = dispatcher
                start(InetAddress.getByName(address), 443)
            }
        }
    }

    /** Gives Robolectric's active network a default route whose gateway is this box. */
    fun becomeGateway(context: Context) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val link = LinkProperties()
        link.interfaceName = "wlan0"
        link.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(address), "wlan0"))
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
    }

    /** An option as committed, e.g. option("wireless", "default_radio0", "ssid"). */
    fun option(config: String, section: String, option: String): String? = committed[config]?.get(section)?.asJsonObject?.get(option)?.asString

    fun description(): String = option("system", "cfg01e48a", "description")!!

    override fun close() = server.shutdown()

    private fun ubus(request: JsonObject): JsonObject {
        val params = request["params"].asJsonArray
        val session = params[0].asString
        val call = params[1].asString + " " + params[2].asString
        val args = params[3].asJsonObject
        val reply = JsonObject()
        reply.addProperty("jsonrpc", "2.0")
        reply.add("id", request["id"])
        val public = call == "session login" || call == "simetbox public_info"
        if (!public && session !in sessions) {
            reply.add("error", JsonObject().apply { addProperty("code", -32002); addProperty("message", "Access denied") })
            return reply
        }
        val result: JsonArray = if (!public && refusing) status(6) else when (call) {
            "session login" ->
                if (args["username"]?.asString == "root" && args["password"]?.asString == rootPassword) {
                    val id = UUID.randomUUID().toString().replace("-", "")
                    // Sessions never expire in this stub. The login's timeout is echoed back but
                    // never enforced, whereas rpcd drops a session once that timeout passes
                    // without use.
                    sessions.add(id)
                    status(0, JsonObject().apply { addProperty("ubus_rpc_session", id); add("timeout", args["timeout"]) })
                } else status(6)
            "session destroy" -> { sessions.remove(session); status(0) }
            "simetbox public_info" -> status(0, JsonObject().apply { addProperty("description", description()) })
            "uci get" -> uciGet(args)
            "uci set" -> { uciSet(args); status(0) }
            "uci commit" -> { pending.remove(args["config"].asString)?.let { committed[args["config"].asString] = it }; status(0) }
            "luci setPassword" -> { rootPassword = args["password"].asString; status(0, JsonObject().apply { addProperty("result", true) }) }
            "simet_ma simet_engine_status" -> status(0, engineStatus())
            "simet_ma twamp_start_measurement" -> status(0, JsonObject().apply { addProperty("status", startTwamp(args)) })
            "simet_ma twamp_get_results" -> status(0, JsonObject().apply {
                addProperty("status", twampStatus)
                if (twampStatus == 0) add("results", twampResults)
            })
            else -> {
                reply.add("error", JsonObject().apply { addProperty("code", -32000); addProperty("message", "Object not found") })
                return reply
            }
        }
        reply.add("result", result)
        return reply
    }

    private fun uci(config: String): JsonObject = pending[config] ?: committed[config] ?: JsonObject()

    /**
     * Only the config and type arguments are used here. The section, option and match arguments
     * are ignored, so every section of the requested type comes back, whereas rpcd's uci get
     * narrows the answer to the requested section or option.
     */
    private fun uciGet(args: JsonObject): JsonArray {
        val values = JsonObject()
        for ((name, section) in uci(args["config"].asString).entrySet()) {
            if (args["type"] == null || section.asJsonObject[".type"].asString == args["type"].asString)
                values.add(name, section)
        }
        return status(0, JsonObject().apply { add("values", values) })
    }

    private fun uciSet(args: JsonObject) {
        val config = args["config"].asString
        // All sessions share one set of staged changes here, whereas rpcd keeps each session's
        // uncommitted uci changes apart.
        val staged = pending.getOrPut(config) { uci(config).deepCopy() }
        for ((name, section) in staged.entrySet()) {
            val match = args["section"]?.asString == name ||
                (args["section"] == null && section.asJsonObject[".type"].asString == args["type"]?.asString)
            if (match) for ((option, value) in args["values"].asJsonObject.entrySet())
                // Every value is read as a string, so a list option sent as an array fails here,
                // whereas rpcd's uci set accepts arrays for list options.
                section.asJsonObject.add(option, JsonPrimitive(value.asString))
        }
    }

    private fun engineStatus() = JsonObject().apply {
        addProperty("enabled", true)
        addProperty("version", "0.9.4")
        addProperty("main_measurement_running", "false")
        addProperty("agent-id", "4f3c2a10-8e7d-4b6a-9c51-0d2e3f4a5b6c")
        simetboxId?.let { addProperty("simetbox-id", it) }
        add("local_measurement_config", JsonObject().apply {
            add("basic", JsonObject().apply { addProperty("period_minutes", periodMinutes) })
        })
    }

    private fun startTwamp(args: JsonObject): Int {
        if (twampStatus == 5) return 6
        twampStatus = 5
        val server = args["server"].asString
        val delayMs = args["interpacket_delay_us"].asLong / 1000
        val windowMs = args["last_packet_window_us"].asLong / 1000
        Thread {
            val rows = try { measure(server, delayMs, windowMs) } catch (e: Exception) { null }
            synchronized(this) {
                if (rows == null) twampStatus = 4 else {
                    twampResults = JsonArray().apply {
                        add(table(listOf("packets_sent", "packets_received"), listOf(listOf(twampPackets.toString(), rows["row"].asJsonArray.size().toString()))))
                        add(rows)
                    }
                    twampStatus = 0
                }
            }
        }.apply { isDaemon = true }.start()
        return 0
    }

    /** Sends [twampPackets] datagrams (sequence number first) and returns one row per echo, round trip in µs at index 7. */
    private fun measure(server: String, delayMs: Long, windowMs: Long): JsonObject {
        val target = InetSocketAddress(InetAddress.getByName(server), reflectorPort)
        val sentAt = LongArray(twampPackets)
        val rows = mutableListOf<List<String>>()
        DatagramSocket().use { socket ->
            val receiver = Thread {
                val buffer = ByteArray(64)
                socket.soTimeout = 200
                var lastUntil = Long.MAX_VALUE
                while (System.currentTimeMillis() < lastUntil) {
                    if (sentAt[twampPackets - 1] != 0L && lastUntil == Long.MAX_VALUE)
                        lastUntil = System.currentTimeMillis() + windowMs
                    val packet = DatagramPacket(buffer, buffer.size)
                    try { socket.receive(packet) } catch (e: SocketTimeoutException) { continue }
                    val now = System.nanoTime()
                    val seq = ByteBuffer.wrap(packet.data).int
                    val rtt = (now - sentAt[seq]) / 1000
                    rows.add(listOf(seq.toString(), (sentAt[seq] / 1000).toString(), (now / 1000).toString(),
                        target.address.hostAddress, reflectorPort.toString(), packet.length.toString(), "64", rtt.toString()))
                }
            }
            receiver.start()
            for (seq in 0 until twampPackets) {
                val payload = ByteBuffer.allocate(41).putInt(seq).array()
                sentAt[seq] = System.nanoTime()
                socket.send(DatagramPacket(payload, payload.size, target))
                Thread.sleep(delayMs)
            }
            receiver.join()
        }
        return table(listOf("sequence", "sent_us", "received_us", "reflector", "port", "bytes", "ttl", "rtt_us"), rows)
    }

    private fun table(columns: List<String>, rows: List<List<String>>) = JsonObject().apply {
        add("column", JsonArray().apply { columns.forEach { add(it) } })
        add("row", JsonArray().apply {
            rows.forEach { r -> add(JsonObject().apply { add("value", JsonArray().apply { r.forEach { add(it) } }) }) }
        })
    }

    private fun status(code: Int, data: JsonObject? = null) = JsonArray().apply { add(code); if (data != null) add(data) }

    private fun json(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /**
     * Sections here carry only .type, whereas rpcd's uci get also gives .name, .anonymous and
     * .index for each section.
     */
    private fun section(type: String, vararg options: Pair<String, String>) = JsonObject().apply {
        addProperty(".type", type)
        options.forEach { addProperty(it.first, it.second) }
    }

    private fun config(vararg sections: Pair<String, JsonObject>) = JsonObject().apply { sections.forEach { add(it.first, it.second) } }
}

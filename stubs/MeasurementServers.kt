// Stands in for the measurement servers (HTTPS, port 443): the service list of service.netprobe.example, and the localities' agent registry, server monitor, collector and TCPBW server.
package stubs

import com.google.gson.Gson
import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * All services share one server; a locality names them by base path on `localhost` (so the native engines reach
 * them too). Its key and certificate are the build's (target/stand-ins/keystore.p12, also the tests' trust store).
 */
class MeasurementServers : AutoCloseable {
    /** agent id -> agent token, as issued by the registry */
    val agents = mutableMapOf<String, String>()
    val measurementTokens = mutableSetOf<String>()
    /** (Authorization header, LMAP JSON) of each report the collector received */
    val reports = mutableListOf<Pair<String, String>>()
    val localities = mutableListOf(locality("São Paulo - SP"), locality("Rio de Janeiro - RJ"))
    /** when set, the server monitor gives this answer to every request */
    var monitorReply: MockResponse? = null
    private val server: MockWebServer

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val certificate = store.getCertificate("standin") as X509Certificate
        val held = HeldCertificate(KeyPair(certificate.publicKey, store.getKey("standin", password) as PrivateKey), certificate)
        val tls = HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory()
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@MeasurementServers) { answer(request) }

            // request bodies are read at about 100 Mbit/s (TCPBW uploads); small ones are not slowed
            override fun peek() = MockResponse().throttleBody(64 * 1024, 5, TimeUnit.MILLISECONDS)
        }
        server = bind {
            MockWebServer().apply {
                protocols = listOf(Protocol.HTTP_1_1)
                useHttps(tls, false)
                this.dispatcher = dispatcher
                start(InetAddress.getLoopbackAddress(), 443)
            }
        }
    }

    fun locality(name: String, vararg services: String = arrayOf("agentRegistry", "twamp", "collector", "tcpbw", "serverMonitor")) =
        mutableMapOf<String, Any>("locality" to name, "localityListIndex" to "0", "requestIpFamily" to 4).apply {
            for (service in services) {
                val basePath = service.replace(Regex("([A-Z])")) { "-" + it.value.lowercase() } + "/"
                put(service, listOf(mapOf("serviceName" to service, "hostname" to "localhost", "basePath" to basePath, "ports" to listOf(443))))
            }
        }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        return when {
            path == "/service-list/services" -> json(localities)
            path == "/agent-registry/v2/agents" && request.method == "POST" ->
                agent(request, "agent-${agents.size + 1}", UUID.randomUUID().toString())
            path.startsWith("/agent-registry/v2/agents/") && request.method == "PUT" -> {
                val id = path.substringAfterLast('/')
                if (token != null && agents[id] == token) agent(request, id, token) else MockResponse().setResponseCode(401)
            }
            path == "/server-monitor/measure-allowed" -> monitorReply ?: if (token in agents.values) {
                val measurementToken = UUID.randomUUID().toString().also { measurementTokens.add(it) }
                json(mapOf("measureAllowed" to true, "measurementToken" to measurementToken))
            } else MockResponse().setResponseCode(401)
            path == "/collector/measure" && token in agents.values -> {
                reports.add(request.getHeader("Authorization")!! to request.body.readUtf8())
                json(emptyMap<String, Any>())
            }
            path == "/tcpbw" && token in measurementTokens -> if (request.method == "GET")
                MockResponse().setBody(Buffer().write(ByteArray(1 shl 20))).throttleBody(64 * 1024, 5, TimeUnit.MILLISECONDS)
            else MockResponse()
            path == "/collector/measure" || path == "/tcpbw" -> MockResponse().setResponseCode(401)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The registry's answer: the agent's id and token with the engine and environment it sent. */
    private fun agent(request: RecordedRequest, id: String, token: String): MockResponse {
        agents[id] = token
        @Suppress("UNCHECKED_CAST")
        val sent = Gson().fromJson(request.body.readUtf8(), Map::class.java) as Map<String, Any>
        return json(sent + mapOf("agent_id" to id, "agent_token" to token))
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    override fun close() = server.shutdown()
}

/*
 * Base class for the Robolectric tests. Before each test it installs the Phone on the application
 * and starts an HttpServer on the loopback address. That server records every request's path and
 * JSON body and answers from the answers map. It then points valtezo.api.base.url at the server,
 * so RelayApi.post talks to it instead of the built-in URL. Tests adjust answers before launching,
 * then read requests through received.
 */
package ru.valtezo.avito.relay

import android.app.Application
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.valtezo.avito.relay.phone.Phone

/** The phone brought up for each test, with a loopback relay server that records what it gets. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: Application
    /**
     * Copy-on-write because the server's handler threads append while the test thread reads and
     * filters.
     */
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /** Status and body answered per path; the heartbeat asks for signal-only unless a test says otherwise. */
    val answers = ConcurrentHashMap(mapOf("/v1/relay/heartbeat" to (200 to heartbeat("signal_only", null, 0))))
    /**
     * Port 0 lets the system choose a free port. The actual port is read back from server.address
     * when the property is set.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Before
    fun startPhone() {
        app = RuntimeEnvironment.getApplication()
        Phone.install(app)
        // Registered on "/", so every path reaches this handler. Unmatched paths fall back to 200
        // with an empty object.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The Authorization header is folded into the recorded body as "authorization", so
            // tests can check the Bearer token like any other field.
            requests += path to JSONObject(String(exchange.requestBody.readBytes()))
                .put("authorization", exchange.requestHeaders.getFirst("Authorization"))
            val (status, body) = answers[path] ?: (200 to "{}")
            val bytes = body.toByteArray()
            // The declared length is the encoded byte count, not the character count, so non-ASCII
            // answers are sent whole.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // RelayApi.post reads this property on each call, so it must be set after start() has
        // bound the port.
        System.setProperty("valtezo.api.base.url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Cleared so a later run without the server falls back to
        // BuildConfig.VALTEZO_API_BASE_URL.
        System.clearProperty("valtezo.api.base.url")
    }

    /**
     * A null policy is written as JSON null, which RelayControlApi.heartbeat reads back as a null
     * previewPolicyVersion.
     */
    fun heartbeat(mode: String, policy: String?, revision: Int): String = JSONObject()
        .put("requestedContentMode", mode).put("previewPolicyVersion", policy ?: JSONObject.NULL)
        .put("previewConsentRevision", revision).put("organizationDisplayName", "Org")
        .put("channelDisplayName", "Inbox").toString()

    fun pairingCode(channelId: String = CHANNEL): String =
        """{"pairingSchemaVersion":1,"channelId":"$channelId","relayToken":"$TOKEN"}"""

    fun pair(channelId: String = CHANNEL): PairingConfig = SecureConfigStore(app).savePairingCode(pairingCode(channelId))

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The bodies the server got on a path, after waiting until it got at least [count]. */
    fun received(path: String, count: Int = 1): List<JSONObject> {
        // The wait's outcome is ignored: after 10 s it returns whatever arrived, possibly fewer
        // than count, and the caller's assertions catch that.
        Phone.awaitMain(10_000) { requests.count { it.first == path } >= count }
        return requests.filter { it.first == path }.map { it.second }
    }

    companion object {
        /**
         * Values shaped to pass the pairing rules. SecureConfigStoreTest shows that a shorter
         * channel, a non-hex character, a shorter token or a trailing '=' is rejected.
         */
        const val CHANNEL = "0123456789abcdef01234567"
        const val TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123_-9"
    }
}

/*
 * The stand-in HTTPS server for every outside host the app calls (stubs/backend/hosts sends their names to
 * 127.0.0.1; the test JVM trusts target/standin/standin.p12). It runs inside the app's JVM on port 443:
 * POST api/v3/rest goes to the backend stand-in (Backend.kt), the planner and map web services to
 * Services.kt, GET icons/<name>.png a marker icon from stubs/backend/icons, and any other GET (or a form
 * POSTed to app/...) gets a plain page naming what was asked for (the app's web pages).
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer private constructor(port: Int, keystore: File, password: CharArray) {
    @Volatile
    lateinit var backend: Backend
        private set
    @Volatile
    lateinit var services: Services
        private set

    /** "METHOD host path apiMethod" of every request served, newest last. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private val server: HttpsServer

    init {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { ks.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
        // the default provider: Conscrypt under Robolectric (forcing SunJSSE beside it breaks the JVM's TLS)
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    /** Starts from an empty backend: no accounts, no sessions, the data file as shipped. */
    fun reset(credentialKey: String): StandInServer {
        val data = Gson().fromJson(File(DATA).readText(), JsonObject::class.java)
        backend = Backend(data, credentialKey, APP_TOKEN)
        services = Services(backend, PLANNER_AUTHORIZATION)
        requests.clear()
        return this
    }

    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val authorization = ex.requestHeaders.getFirst("Authorization")
        val reply = when {
            ex.requestMethod == "POST" && path == "/api/v3/rest" -> {
                requests += "POST $host $path ${apiMethod(body)}"
                backend.handle(body, ex.requestHeaders.getFirst("Auth-Key"), ex.requestHeaders.getFirst("App-Token"))
            }
            host == PLANNER_HOST && path == "/api/vehicles" -> services.plannerVehicles(authorization)
            host == PLANNER_HOST && path == "/api/connectors" -> services.plannerConnectors(authorization)
            host == PLANNER_HOST && path == "/api/route" && ex.requestMethod == "POST" -> services.plannerRoute(authorization, body)
            host == "api.mapbox.com" && path.startsWith("/directions/v5/") -> services.directions(path)
            host == "api.mapbox.com" && path.startsWith("/geocoding/v5/") -> services.geocoding(path)
            ex.requestMethod == "GET" && CONNECT.matches(path) -> {
                requests += "GET $host $path"
                val (id, complete) = CONNECT.find(path)!!.destructured
                // The app reads the maker's id of the vehicle from a fixed place of the finished page's body.
                val html = if (complete.isEmpty()) "<p>Sign in with your car's maker to connect it.</p><a href=\"$path/complete\">Connect</a>"
                    else "Vehicle connected.".padEnd(898) + (backend.connectVehicle(id.toInt()) ?: "")
                send(ex, "text/html; charset=utf-8", "<html><body>$html</body></html>".toByteArray())
                return
            }
            ex.requestMethod == "GET" || path.startsWith("/app/") -> {
                requests += "${ex.requestMethod} $host $path"
                val icon = File(ICONS, path.removePrefix("/icons/"))
                if (path.startsWith("/icons/") && icon.isFile) send(ex, "image/png", icon.readBytes()) else page(ex, host, path)
                return
            }
            else -> Reply(404, backend.json("error" to "no stand-in for ${ex.requestMethod} $host$path"))
        }
        if (!path.startsWith("/api/v3/rest")) requests += "${ex.requestMethod} $host $path"
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun apiMethod(body: String) = try {
        Gson().fromJson(body, JsonObject::class.java)?.get("apiMethod")?.asString ?: ""
    } catch (e: Exception) {
        ""
    }

    private fun page(ex: HttpExchange, host: String, path: String) =
        send(ex, "text/html; charset=utf-8", "<html><head><title>$host</title></head><body><h1>$host$path</h1><p>Page served by the stand-in.</p></body></html>".toByteArray())

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val DATA = "stubs/backend/data.json"
        /** The marker icons data.json names (platform.../icons/<name>.png): a plain placeholder each. */
        const val ICONS = "stubs/backend/icons"
        /** The App-Token the app sends (util key). */
        const val APP_TOKEN = "YOUR_APP_TOKEN"
        const val PLANNER_HOST = "planner.route-service.example"
        /** A vehicle's connection page on the maker's side (UserCarsActivity), and its end. */
        val CONNECT = Regex("/app/vehicle/connect/(\\d+)(/complete)?")
        /** The Authorization header of the planner (util BENOMAD_BASIC_AUTH). */
        const val PLANNER_AUTHORIZATION = "Basic WU9VUl9QTEFOTkVSX1VTRVI6WU9VUl9QTEFOTkVSX1BBU1NXT1JE"

        @Volatile
        private var running: StandInServer? = null

        /** The JVM's one server (port 443), started on first use, its backend emptied. */
        @Synchronized
        fun start(credentialKey: String): StandInServer {
            val server = running ?: StandInServer(443, File("target/standin/standin.p12"), "changeit".toCharArray()).also { running = it }
            return server.reset(credentialKey)
        }
    }
}

// Stand-ins for the outside servers that the app talks to, run on loopback by the tests and by the
// start command. Each server's address comes from the same settings (environment variables) that
// the app reads through its native library, or from the stand-ins' own settings below.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.FileInputStream
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object StandIns {

    private var started = false

    /** The room-token service (the app's BU) and the sync-token service (its sncshrsvan()). */
    val roomService: URI get() = URI(setting("LIVESTUDIO_ROOM_SERVICE", "http://127.0.0.1:18401/"))
    val syncTokenService: URI get() = URI(setting("LIVESTUDIO_SYNC_TOKEN_SERVICE", "http://127.0.0.1:18402/"))
    val roomOrigin: String get() = setting("LIVESTUDIO_ROOM_ORIGIN", "http://localhost:18400")
    val accessKey: String get() = setting("LIVESTUDIO_ACCESS_KEY", "local-access-key")

    /** host:port of the call server and of the sync server, which the tokens name. */
    val callServer: String get() = setting("LIVESTUDIO_CALL_SERVER", "127.0.0.1:18403")
    val syncServer: String get() = setting("LIVESTUDIO_SYNC_SERVER", "127.0.0.1:18404")

    /** Base address of the HLS stream server. */
    val hlsServer: URI get() = URI(setting("LIVESTUDIO_HLS_SERVER", "http://127.0.0.1:18405/"))

    /** Starts every stand-in once; later calls do nothing. */
    @Synchronized
    @JvmStatic
    fun start() {
        if (started) return
        started = true
        TokenServices.start()
        SyncServer.start()
        HlsServer.start()
        CallServer.start()
    }

    /** The TLS context of the wss servers, from the key that the build made (stubs.keystore). */
    fun sslContext(): SSLContext {
        val password = System.getProperty("stubs.storepass", "stubs-pass").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    /**
     * Serves wss at [address] (host:port): the JDK's TLS, with the build's key, in front of a plain
     * ws server on loopback [port]. False when the stand-ins of another class loader serve it.
     */
    fun secure(address: String, port: Int): Boolean {
        val url = URI("wss://$address")
        val front = try {
            sslContext().serverSocketFactory.createServerSocket(url.port, 50, InetAddress.getByName(url.host))
        } catch (e: BindException) {
            return false
        }
        thread(isDaemon = true, name = "wss $address") {
            while (true) {
                val client = front.accept()
                val server = Socket(InetAddress.getLoopbackAddress(), port)
                pipe(client, server)
                pipe(server, client)
            }
        }
        return true
    }

    private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (e: IOException) {
            // the other side went away
        } finally {
            from.close()
            to.close()
        }
    }

    /** An HTTP server bound to [address], or null when the stand-ins of another class loader hold it. */
    fun httpServer(address: URI): HttpServer? = try {
        HttpServer.create(InetSocketAddress(address.host, address.port), 0)
    } catch (e: BindException) {
        null
    }

    /** The decoded value of the query parameter [name] of [uri], or null. */
    fun query(uri: URI, name: String): String? = uri.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }
        ?.firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    private fun setting(name: String, default: String): String = System.getenv(name)?.takeIf { it.isNotEmpty() } ?: default
}

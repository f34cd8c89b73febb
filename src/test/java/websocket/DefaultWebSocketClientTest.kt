/*
 * Runs a local echo WebSocketServer on a free port and connects DefaultWebSocketClient to it, with
 * a proxy SyncSocketListener that records each callback's name and first argument in a queue. The
 * test waits for onOpen, sends a sync_group_pause message and expects the echo to come back as
 * onSyncGroupPause with the sender id. The finally block closes the client, the server and the
 * executor whatever the outcome.
 */
package websocket

import app.headers.ValueSource
import app.sync.SyncSocketListener
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class DefaultWebSocketClientTest {
    @Test
    fun textRoundTripReachesSyncListener() {
        val started = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back later as server.port.
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
            // Every text is echoed straight back, so what the client sends is also what it
            // receives.
            override fun onMessage(conn: WebSocket, message: String) = conn.send(message)
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() = started.countDown()
        }
        server.start()
        // Waits up to 10 s for onStart so the client does not connect before the server listens;
        // the await result is not checked.
        started.await(10, SECONDS)
        val calls = LinkedBlockingQueue<Pair<String, Any?>>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SyncSocketListener::class.java)) { _, m, args ->
            calls.add(m.name to args?.get(0)); null
        } as SyncSocketListener
        val executor = Executors.newSingleThreadExecutor()
        val client = DefaultWebSocketClient("ws://127.0.0.1:${server.port}/", executor, listener)
        try {
            client.connect()
            val open = calls.poll(10, SECONDS)
            assertEquals("onOpen", open?.first)
            // The open callback's argument is a ValueSource whose value begins with the handshake
            // status, 101 for the switch to the WebSocket protocol.
            assertEquals("101", (open?.second as ValueSource).value.substringBefore(' '))
            client.send("""{"type":"sync_group_pause","data":{"senderID":"x"}}""")
            // The senderID "x" in the data becomes the callback's argument.
            assertEquals("onSyncGroupPause" to "x", calls.poll(10, SECONDS))
        } finally {
            client.disconnect()
            server.stop(1000)
            executor.shutdown()
        }
    }
}

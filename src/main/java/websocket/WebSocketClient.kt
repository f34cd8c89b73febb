package websocket

import app.sync.SyncSocketListener
import app.sync.SyncSocketSession
import org.java_websocket.enums.Role
import org.java_websocket.framing.CloseFrame
import websocket2.WTLogger
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.concurrent.ExecutorService
import javax.net.ssl.SSLContext

open class WebSocketClient(
	private val wsUri: String?,
	private val executor: ExecutorService,
	private val events: SyncSocketListener
) {

	private var socket: SyncSocketSession? = null

	init {
		try {
			val ks = KeyStore.getInstance(KeyStore.getDefaultType())
			ks.load(null, null)
		} catch (e: KeyStoreException) {
			e.printStackTrace()
		} catch (e: CertificateException) {
			e.printStackTrace()
		} catch (e: NoSuchAlgorithmException) {
			e.printStackTrace()
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	/**
	 * A session that is still connected is closed with code 1012 before a fresh SyncSocketSession
	 * replaces it. A failure to set one up reaches the listener's onError.
	 */
	fun connect() {
		if(socket?.isConnected == true) {
			socket?.client?.engine?.close(CloseFrame.SERVICE_RESTART, "", false)
		}
		try {
			val uri = URI(wsUri)
			val scheme: String = uri.scheme

			var context: SSLContext? = null
			if (scheme == "https" || scheme == "wss") {
				context = SSLContext.getInstance("TLS")
				context.init(null, null, null)
			}
			if (socket != null) {
				socket = null
			}
			socket = SyncSocketSession(uri, events, executor)
			// The read thread is started from the executor, so connect returns before the socket
			// is open.
			executor.execute { startReadThread(this) }
		} catch (e: URISyntaxException) {
			e.printStackTrace()
			events.onError(e)
		} catch (e: NoSuchAlgorithmException) {
			e.printStackTrace()
			events.onError(e)
		} catch (e: KeyStoreException) {
			e.printStackTrace()
			events.onError(e)
		} catch (e: KeyManagementException) {
			e.printStackTrace()
			events.onError(e)
		} catch (e: Exception) {
			e.printStackTrace()
			events.onError(e)
		}
	}

	/**
	 * After this, send does nothing until connect builds a new session.
	 */
	fun disconnect() {
		socket?.client?.engine?.close(CloseFrame.SERVICE_RESTART, "", false)
		socket = null
	}

	private fun startReadThread(self: WebSocketClient) {
		// Runs the client's connect-and-read loop on a thread of its own
		val client = self.socket?.client ?: return
		// A client whose read thread is already set is refused, so each session needs a new
		// client.
		if (client.connectReadThread != null) {
			throw IllegalStateException("WebSocketClient objects are not reuseable")
		}
		val thread = Thread(client)
		client.connectReadThread = thread
		thread.name = "WebSocketConnectReadThread-" + thread.id
		thread.start()
	}

	private fun doSend(self: WebSocketClient, request: String) {
		// Sends made while disconnected are dropped without a log line. The session is read once, so
		// a disconnect meanwhile cannot null it between the check and the send.
		val socket = self.socket
		if (socket == null || !socket.isConnected) {
			return
		}
		socket.client?.let { client ->
			val engine = client.engine
			if (request == null) {
				throw IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.")
			}
			engine.sendFrame(engine.draft.createFrames(request, engine.role == Role.CLIENT))
		}
		WTLogger.debug(request)
	}

	/**
	 * If the executor refuses the task, the body is only logged as an error and never sent.
	 */
	fun send(body: String) {
		try {
			executor.execute { doSend(this, body) }
		} catch (e: Exception) {
			WTLogger.error("Error executing request: $body")
		}

	}

}

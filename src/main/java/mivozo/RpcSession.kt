package mivozo

import app.rtc.call.BasePeer
import app.sync.ConnectionState
import com.wt.sdk.SessionEvents
import session.SessionClient
import java.net.URI
import java.util.concurrent.ExecutorService

class RpcSession(
	serverUri: URI,
	events: SessionEvents,
	executor: ExecutorService
) {
	internal var connection: SessionClient? = SessionClient(serverUri, events, executor)
	internal var state = ConnectionState.CLOSED

	/**
	 * True only while a client exists and reports CONNECTED; the separate state field is never
	 * consulted here.
	 */
	val isConnected: Boolean
		get() = connection?.state === ConnectionState.CONNECTED

	fun connect() {
		connection?.connect()
	}

	/**
	 * Opens the same client's socket again; its peers stay registered.
	 */
	fun reconnect() {
		connection?.reconnect()
	}

	/**
	 * A request is written only while the socket is open; one made while it is down is dropped.
	 */
	fun send(request: RequestMessage) {
		connection?.takeIf { it.isOpen }?.send(request.toString())
	}

	fun close() {
		connection?.close()
	}

	fun addTransport(id: String, peer: BasePeer) {
		connection?.addTransport(id, peer)
	}

	fun removeTransport(id: String) {
		connection?.removeTransport(id)
	}
}

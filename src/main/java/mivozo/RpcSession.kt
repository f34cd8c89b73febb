package mivozo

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
}

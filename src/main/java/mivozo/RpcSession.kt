package mivozo

import com.wt.sdk.SessionEvents
import session.SessionClient
import session.SessionState
import java.net.URI
import java.util.concurrent.ExecutorService

class RpcSession(
	serverUri: URI,
	events: SessionEvents,
	executor: ExecutorService
) {
	internal var connection: SessionClient? = SessionClient(serverUri, events, executor)
	internal var state = SessionState.CLOSED

	/**
	 * True only while a client exists and reports CONNECTED; the separate state field is never
	 * consulted here.
	 */
	val isConnected: Boolean
		get() = connection?.state === SessionState.CONNECTED
}

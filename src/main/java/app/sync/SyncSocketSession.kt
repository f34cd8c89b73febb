/*
 * Wraps one SyncSocketClient built from the given listener and executor, and reports connection
 * from that client's state.
 */
package app.sync

import java.net.URI
import java.util.concurrent.ExecutorService

class SyncSocketSession(
	serverUri: URI,
	events: SyncSocketListener,
	executor: ExecutorService
) {
	internal var client: SyncSocketClient? = SyncSocketClient(serverUri, events, executor)

	val isConnected: Boolean
		get() = client?.state === ConnectionState.CONNECTED
}

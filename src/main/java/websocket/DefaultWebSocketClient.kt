/*
 * Adds nothing to WebSocketClient; it passes the URI, executor and listener through unchanged.
 */
package websocket

import app.sync.SyncSocketListener
import java.util.concurrent.ExecutorService

class DefaultWebSocketClient(
	wsUri: String?,
	executor: ExecutorService,
	events: SyncSocketListener
) : WebSocketClient(wsUri, executor, events) {

}

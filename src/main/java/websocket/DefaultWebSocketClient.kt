package websocket

import app.sync.SyncListener2
import java.util.concurrent.ExecutorService

/**
 * Adds nothing of its own; all behaviour comes from WebSocketClient.
 */
class DefaultWebSocketClient(
	wsUri: String?,
	executor: ExecutorService,
	events: SyncListener2
) : WebSocketClient(wsUri, executor, events) {

}

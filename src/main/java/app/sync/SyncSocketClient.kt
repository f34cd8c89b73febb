/*
 * Receives the socket's open, message, error and close callbacks and hands each one to the
 * executor, so that state changes and listener calls run there and not on the socket thread. Each
 * handler updates the connection state, then tells the listener. Incoming JSON text is routed by
 * its "type" field to a typed listener call. A message is dispatched only after the open handler
 * has set CONNECTED; messages handled before that, or after a close or error, are dropped.
 */
package app.sync

import android.text.TextUtils
import android.util.Log
import com.wtsync.sdk.data.SyncClient
import app.headers.ValueSource
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.framing.CloseFrame
import socketclient.WebSocketClientBase
import app.frequency.Frequency
import app.frequency.SyncTimestamp
import websocket2.SenderIdParser
import websocket2.WTLogger
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.ExecutorService

class SyncSocketClient(
	serverUri: URI,
	private val listener: SyncSocketListener,
	private val executor: ExecutorService
) : WebSocketClientBase(serverUri, Draft_6455()) {
	/**
	 * Written only by the handlers that run on the executor; SyncSocketSession.isConnected reads
	 * it.
	 */
	var state = ConnectionState.CLOSED

	override fun onClose(code: Int, reason: String?, remote: Boolean) {
		executor.execute { handleClose(code, reason, remote) }
	}

	private fun handleClose(code: Int, reason: String?, remote: Boolean) {
		if (state !== ConnectionState.CLOSED) {
			state = ConnectionState.CLOSED
		}
		// -1 and 1006 (abnormal closure) are reported as reconnecting instead of closed
		if (code == CloseFrame.NEVER_CONNECTED || code == CloseFrame.ABNORMAL_CLOSE) {
			listener.onReconnecting()
		} else {
			listener.onClose(code, reason, remote)
		}
	}

	override fun onError(e: Exception?) {
		executor.execute { handleError(e) }
	}

	private fun handleError(e: Exception?) {
		// An error is reported once and repeats are muted, until another handler moves the state
		// away from ERROR.
		if (state !== ConnectionState.ERROR) {
			state = ConnectionState.ERROR
			listener.onError(e)
		}
	}

	override fun onMessage(message: String) {
		executor.execute { handleMessage(message) }
	}

	private fun handleMessage(message: String) {
		// Anything other than CONNECTED silently discards the message.
		if (state === ConnectionState.CONNECTED) {
			Log.w(WTLogger.tag, WTLogger.formatMessage("message=$message"))
			val json = JSONObject(message)
			val type = json.getString("type")
			if (type != null) {
				when (type) {
					"synchronize" -> {
						val syncTimestamp = SyncTimestamp()
						val data = json.getJSONObject("data")
						// Numeric fields arrive as text and are parsed here; leader is true only
						// for "true" in any letter case.
						syncTimestamp.timestamp = data.optString("timestamp").toLong()
						syncTimestamp.position = data.optString("position").toLong()
						syncTimestamp.isLeader = java.lang.Boolean.parseBoolean(data.optString("leader"))
						listener.onSynchronizeResponse(syncTimestamp)
					}
					"client_list" -> {
						val data = json.getJSONObject("data")
						val clients = ArrayList<SyncClient>()
						val clientList = data.optJSONArray("clientList")
						val length = clientList.length()
						if (length > 0) {
							var i = 0
							// The length > 0 guard lets this do-while visit indices 0 to length-1;
							// for example, length 3 visits 0, 1 and 2. An empty array gives an
							// empty list.
							do {
								val i2 = i + 1
								val syncClient = SyncClient()
								val clientJson = clientList.getJSONObject(i)
								syncClient.id = clientJson.optString("id")
								syncClient.name = clientJson.optString("name")
								clients.add(syncClient)
								i = i2
							} while (i2 < length)
						}
						listener.onClientListResponse(clients)
					}
					"frequency" -> {
						val frequency = Frequency()
						val data = json.getJSONObject("data")
						if (data != null) {
							frequency.id = data.optString("id")
							frequency.name = data.optString("name")
							frequency.seconds = data.optString("seconds").toInt()
						}
						listener.onFrequencyResponse(frequency)
					}
					"set_group_position" -> {
						val senderId = SenderIdParser.getSenderId(json)
						val data = json.getJSONObject("data")
						var position: Long? = null
						if (data != null) {
							val positionText: String? = data.optString("position")
							if (positionText != null) {
								// Text that is not a number, such as "12a", leaves position null
								// for the listener.
								position = positionText.toLongOrNull()
							}
						}
						listener.onSyncGroupPosition(senderId, position)
					}
					"sync_group_pause" -> listener.onSyncGroupPause(SenderIdParser.getSenderId(json))
					"sync_group_play" -> listener.onSyncGroupPlay(SenderIdParser.getSenderId(json))
					"timestamp" -> {
						val data = json.getJSONObject("data")
						// A signed value such as "-5" fails the digits-only check as well and is
						// reported as 0.
						val timestamp = data?.optString("timestamp").toString()
						// A missing or non-numeric timestamp is reported as 0
						listener.onSyncTimestampResponse(if (timestamp.isNotEmpty() && TextUtils.isDigitsOnly(timestamp)) timestamp.toLong() else 0L)
					}
				}
			}
		}
	}

	override fun onOpen(handshakedata: ValueSource?) {
		executor.execute { handleOpen(handshakedata) }
	}

	private fun handleOpen(handshakedata: ValueSource?) {
		// The state is set before the listener hears of the open, so any message handled after
		// this step is dispatched.
		state = ConnectionState.CONNECTED
		listener.onOpen(handshakedata)
	}
}

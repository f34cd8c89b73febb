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
	var state = ConnectionState.CLOSED

	override fun onClose(code: Int, reason: String?, remote: Boolean) {
		// Handling is handed to the executor so state changes and listener calls run there, not in
		// the calling thread.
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
		// Only the first error after another state reaches the listener; repeats are dropped until
		// the state changes.
		if (state !== ConnectionState.ERROR) {
			state = ConnectionState.ERROR
			listener.onError(e)
		}
	}

	override fun onMessage(message: String) {
		executor.execute { handleMessage(message) }
	}

	private fun handleMessage(message: String) {
		// Messages arriving before onOpen has been handled, or after a close or error, are
		// ignored.
		if (state === ConnectionState.CONNECTED) {
			Log.w(WTLogger.tag, WTLogger.formatMessage("message=$message"))
			val jSONObject = JSONObject(message)
			// getString throws JSONException when "type" is absent, so such a message ends the
			// task without any listener call.
			val key = jSONObject.getString("type")
			if (key != null) {
				when (key) {
					"synchronize" -> {
						val obj = SyncTimestamp()
						val jSONObject2 = jSONObject.getJSONObject("data")
						// optString gives "" for a missing field, which makes toLong throw;
						// timestamp and position must be numeric text.
						obj.timestamp = jSONObject2.optString("timestamp").toLong()
						obj.position = jSONObject2.optString("position").toLong()
						// Only "true", in any letter case, sets isLeader; absent or other values
						// give false.
						obj.isLeader = java.lang.Boolean.parseBoolean(jSONObject2.optString("leader"))
						listener.onSynchronizeResponse(obj)
					}
					"client_list" -> {
						val jSONObject3 = jSONObject.getJSONObject("data")
						val arrayList = ArrayList<SyncClient>()
						val optJSONArray = jSONObject3.optJSONArray("clientList")
						val length = optJSONArray.length()
						// An empty array skips the loop and reports an empty list.
						if (length > 0) {
							var i = 0
							do {
								val i2 = i + 1
								val syncClient = SyncClient()
								val jSONObject4 = optJSONArray.getJSONObject(i)
								syncClient.id = jSONObject4.optString("id")
								syncClient.name = jSONObject4.optString("name")
								arrayList.add(syncClient)
								i = i2
							} while (i2 < length)
						}
						listener.onClientListResponse(arrayList)
					}
					"frequency" -> {
						val frequency = Frequency()
						val jSONObject5 = jSONObject.getJSONObject("data")
						if (jSONObject5 != null) {
							frequency.id = jSONObject5.optString("id").toString()
							frequency.name = jSONObject5.optString("name").toString()
							// seconds must be integer text, or toInt throws before the listener is
							// called.
							frequency.seconds = jSONObject5.optString("seconds").toInt()
						}
						listener.onFrequencyResponse(frequency)
					}
					"set_group_position" -> {
						val senderId = SenderIdParser.getSenderId(jSONObject)
						val jSONObject6 = jSONObject.getJSONObject("data")
						var position: Long? = null
						if (jSONObject6 != null) {
							val optString: String? = jSONObject6.optString("position")
							if (optString != null) {
								// A missing or non-numeric position is passed on as null instead
								// of throwing.
								position = optString.toLongOrNull()
							}
						}
						listener.onSyncGroupPosition(senderId, position)
					}
					"sync_group_pause" -> listener.onSyncGroupPause(SenderIdParser.getSenderId(jSONObject))
					"sync_group_play" -> listener.onSyncGroupPlay(SenderIdParser.getSenderId(jSONObject))
					"timestamp" -> {
						val obj2 = jSONObject.getJSONObject("data")
						val obj3 = obj2?.optString("timestamp").toString()
						// A missing or non-numeric timestamp is reported as 0
						listener.onSyncTimestampResponse(if (obj3.isNotEmpty() && TextUtils.isDigitsOnly(obj3)) obj3.toLong() else 0L)
					}
				}
			}
		}
	}

	override fun onOpen(handshakedata: ValueSource?) {
		executor.execute { handleOpen(handshakedata) }
	}

	private fun handleOpen(handshakedata: ValueSource?) {
		// CONNECTED is set whatever the prior state, so a late open re-enables message handling.
		state = ConnectionState.CONNECTED
		listener.onOpen(handshakedata)
	}
}

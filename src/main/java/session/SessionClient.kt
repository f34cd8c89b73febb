/*
 * Receives JSON-RPC traffic over a WebSocket, turns it into SessionEvents callbacks and keeps a
 * map of per-participant peers. Each socket callback is handed to the executor, so the handle
 * methods run there and update the shared state field; the order they run in depends on that
 * executor. Incoming text is parsed only while the state is CONNECTED. Notifications are
 * dispatched by method name and responses by their numeric id. A peer must be registered with
 * addTransport before the messages that name it arrive, or those messages have no effect.
 */
package session

import app.errors.SessionErrorConverter
import app.headers.ValueSource
import app.rtc.call.AnsweringPeer
import app.rtc.call.BasePeer
import app.sync.ConnectionState
import com.wt.sdk.SessionEvents
import com.wt.sdk.SessionNotification
import com.wt.sdk.SessionResponse
import com.wt.sdk.params.MediaConfiguration
import jsonrpc.JsonRpcParseException
import jsonrpc.MessageParser
import jsonrpc.NotificationPayload
import jsonrpc.ParsedJson
import jsonrpc.RequestPayload
import mivozo.CodedResult
import mivozo.NotificationMessage
import mivozo.ResponseMessage
import net.minidev.json.JSONObject
import org.webrtc.IceCandidate
import response.ErrorResponse
import socketclient.WebSocketClientBase
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.framing.CloseFrame
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

internal class SessionClient(serverUri: URI, private val events: SessionEvents, private val executor: ExecutorService) : WebSocketClientBase(
	serverUri, Draft_6455()) {

	/**
	 * Written from executor tasks and read by handleMessage to decide whether incoming text is
	 * processed at all.
	 */
	var state = ConnectionState.CLOSED

	/**
	 * Keyed by participant or endpoint id; the same key is used to look up targets for ICE
	 * candidates, SDP offers and SDP answers.
	 */
	private val transports = ConcurrentHashMap<String, BasePeer>()

	/**
	 * Each socket callback only queues work, so the handlers never run on the thread that
	 * delivered the frame.
	 */
	override fun onClose(code: Int, reason: String?, remote: Boolean) {
		executor.execute { handleClose(code, reason, this, remote) }
	}

	fun removeTransport(id: String) {
		// The peer is released before it leaves the map; an unknown id does nothing.
		transports[id]?.release()
		transports.remove(id)
	}

	fun getTransport(id: String?): BasePeer? {
		return transports[id]
	}

	fun addTransport(id: String, peer: BasePeer) {
		transports[id] = peer
	}

	override fun onOpen(handshake: ValueSource?) {
		executor.execute { handleOpen (this) }
	}

	override fun onError(ex: Exception?) {
		executor.execute { handleError (this) }
	}

	override fun onMessage(message: String?) {
		executor.execute { handleMessage (message, this) }
	}

	private fun handleClose(code: Int, reason: String?, client: SessionClient, remote: Boolean) {
		// An abnormal close whose reason mentions 403 is marked ERROR and then falls through, so
		// it is still reported as a disconnect. Any other abnormal close reports loss and
		// reconnecting but leaves the state and the onDisconnected callback untouched.
		if(code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.PROTOCOL_ERROR || code == CloseFrame.NEVER_CONNECTED) {
			if(reason?.contains("403") == true) {
				client.state = ConnectionState.ERROR
			} else {
				client.events.onConnectionLost()
				client.events.onReconnecting()
				return
			}
		}
		// This guard keeps repeated closes from firing onDisconnected twice; a close that arrives
		// already CLOSED is silent.
		if(client.state != ConnectionState.CLOSED) {
			client.state = ConnectionState.CLOSED
			client.events.onDisconnected(code, reason, remote)
		}
	}

	private fun handleOpen(client: SessionClient) {
		client.state = ConnectionState.CONNECTED
		client.events.onSocketConnected()
	}

	/**
	 * Only the state changes here; no SessionEvents callback is fired for a socket error.
	 */
	private fun handleError(client: SessionClient) {
		if(client.state != ConnectionState.ERROR) {
			client.state = ConnectionState.ERROR
		}
	}

	private fun handleMessage(message: String?, client: SessionClient) {
		try {
			// Text that arrives in any other state, including ERROR, is dropped without an event.
			if(client.state == ConnectionState.CONNECTED) {
				val payload = MessageParser.parse(message)
				when (payload) {
					is RequestPayload -> {

					}

					is NotificationPayload -> {
						// Net result of the four assignments: paramList always comes from the
						// payload, and params is kept only when the payload has no paramList. For
						// example, if both are present, params ends up null.
						val notificationData = NotificationMessage().apply {
							method = payload.method
							params = payload.params
							payload.params?.let { paramList = null }
							paramList = payload.paramList
							payload.paramList?.let { params = null }
						}
						val notification = SessionNotification(notificationData)
						when (notification.getMethod()) {
							"participantLeft" -> {
								val participantId =
									notification.getParam("participantId").toString()
								events.onParticipantLeft(
									participantId,
									notification.getParam("connectionLost").toString()
										.toBoolean()
								)
								// Removal comes after the event and also releases the peer
								// registered for that participant.
								client.removeTransport(participantId)
							}

							"participantStartedMediaStream" -> {
								events.onRemoteParticipantMediaStarted(notification.notificationParticipant())
							}

							"participantStoppedMediaStream" -> {
								val participant = notification.notificationParticipant()
								events.onRemoteParticipantMediaStopped(participant)
							}

							"newParticipant" -> {
								events.onNewParticipant(notification.notificationParticipant())
							}

							"participantSubscribedOnMediaStream" -> {
								events.onRemoteParticipantSubscribed(
									notification.notificationParticipant(),
									notification.getParam("subscribedTo").toString()
								)
							}

							"participantUnsubscribedFromMediaStream" -> {
								events.onRemoteParticipantUnsubscribed(
									notification.notificationParticipant(),
									notification.getParam("unsubscribedFrom")
										.toString()
								)
							}

							"iceCandidate" -> {
								val sdpMid =
									notification.getParam("sdpMid").toString()
								// A non-numeric index throws NumberFormatException, which the
								// JsonRpcParseException catch at the end does not cover.
								val sdpLineIndex =
									notification.getParam("sdpMLineIndex")
										.toString().toInt()
								val sdp = notification.getParam("candidate").toString()
								val endPoint =
									notification.getParam("endpointName").toString()
								// A candidate for an endpoint with no registered peer is
								// discarded.
								client.getTransport(endPoint)
									?.scheduleIceCandidate(IceCandidate(sdpMid, sdpLineIndex, sdp))
							}

							"stopStream" -> {

							}

							"switchMode" -> {
								events.onSwitchMode()
							}

							"incomingConnection" -> {
								val participant = notification.notificationParticipant()
								val sdpOffer = notification.getParam("sdpOffer").toString()
								client.getTransport(participant.id)?.onSdpOffer(sdpOffer)
							}

							"participantUpdatedSettings" -> {
								val participantId =
									notification.getParam("participantId").toString()
								// valueOf throws IllegalArgumentException for a name that is not
								// an enum constant.
								val mediaType = MediaConfiguration.MediaType.valueOf(
									notification.getParam("mediaType").toString()
								)
								val mediaState = MediaConfiguration.MediaState.valueOf(
									notification.getParam("mediaState").toString()
								)
								events.onRemoteParticipantMediaStateChanged(
									participantId,
									mediaType,
									mediaState
								)
							}

							"newNotification" -> {
								val message = notification.getMessage()
								// Example: "chat_hi" has a length of 7 and is passed on as "hi".
								// "chat_" alone has a length of 5 and is skipped. replace strips
								// every occurrence of the prefix, not only the first.
								if (message.contains("chat_") && message.length > 5) {
									events.onMessageReceived(
										notification.getParticipantId(),
										message.replace("chat_", "")
									)
								}
							}

							"synchronizerChanged" -> {

							}
						}


					}

					is ParsedJson -> {
						val data = ResponseMessage(message!!)
						// A null json object also falls into the error branch, just as a response
						// that carries an error does.
						if (data.json?.let { it.error == null } == true) {
							val response = SessionResponse(
								data.json?.id.toString().toInt(),
								data.json?.result as JSONObject
							)
							// An id not listed here is ignored. Ids 3 and 4 act on every
							// registered peer, while ids 5 and 6 act only on the peer of the
							// participant the response names.
							when (data.json?.id.toString().toInt()) {
								1 -> client.events.onGetIce(response.getIceServers())

								2 -> client.events.onSessionConnected(
									response.participantList(),
									response.getSessionId(),
									response.getSecret(),
									response.serviceMode()
								)

								10 -> client.events.onSessionState(
									response.participantList(),
									response.getSessionId(),
									response.getSecret(),
									response.serviceMode()
								)

								5 -> {
									val peer = client.getTransport(response.getParticipantId())
									peer?.onSdpAnswer(response.getSdpAnswer())
								}

								3 -> {
									client.events.onLocalMediaStreamStarted()
									val sdpAnswer = response.getSdpAnswer()
									// Iteration over the ConcurrentHashMap is weakly consistent,
									// so peers added or removed meanwhile may or may not be
									// visited.
									client.transports.forEach { entry ->
										entry.value.onLocalSdp(sdpAnswer)
									}
								}

								4 -> {
									client.events.onLocalMediaStreamStopped(response.getSessionId())
									client.transports.forEach { entry ->
										entry.value.onPeerReset()
									}
								}

								6 -> {
									val peer = client.getTransport(response.getParticipantId())
									// Other peer types stay registered after this response.
									if(peer is AnsweringPeer) {
										client.removeTransport(response.getParticipantId())
									}
								}
							}
						} else {
							val error = ErrorResponse(data.error)
							client.events.onError(SessionErrorConverter.toSessionError(error))
						}
					}
				}
			}
		} catch (e: JsonRpcParseException) {
			// Parse failures are reported with code -1 and the exception message.
			client.events.onError(SessionErrorConverter.toSessionError(ErrorResponse(CodedResult(-1, null, e.message))))
		}

	}

}

/*
 * Session's Signalling implements these callbacks for the call server's socket and posts what the
 * app must see to the main thread. The order it expects is onSocketConnected, onGetIce, then
 * onSessionConnected on a first join or onSessionState on a rejoin.
 */
package com.wt.sdk

import com.wt.sdk.params.MediaConfiguration
import ice.config.IceServer
import participant.ParticipantDetails

/**
 * What session/SessionClient reports from the call server's socket.
 */
interface SessionEvents {
	fun onSocketConnected()
	/**
	 * Session marks the loss here and reports it once per loss; onReconnecting then schedules the
	 * next attempt after a delay.
	 */
	fun onConnectionLost()
	fun onReconnecting()
	fun onDisconnected(code: Int, reason: String?, remote: Boolean)
	fun onError(error: SessionError)
	fun onGetIce(iceServers: List<IceServer>)
	fun onSessionConnected(participants: List<ParticipantDetails>, sessionId: String, secret: String, serviceMode: String)
	/**
	 * Answer to a rejoin: Session rebuilds every peer and removes participants absent from this
	 * list.
	 */
	fun onSessionState(participants: List<ParticipantDetails>, sessionId: String, secret: String, serviceMode: String)
	fun onNewParticipant(participant: ParticipantDetails)
	/**
	 * With connectionLost true, Session keeps a known participant so that it can come back under
	 * its old id.
	 */
	fun onParticipantLeft(participantId: String, connectionLost: Boolean)
	fun onRemoteParticipantMediaStarted(participant: ParticipantDetails)
	fun onRemoteParticipantMediaStopped(participant: ParticipantDetails)
	fun onRemoteParticipantSubscribed(participant: ParticipantDetails, subscribedTo: String)
	fun onRemoteParticipantUnsubscribed(participant: ParticipantDetails, unsubscribedFrom: String)
	fun onRemoteParticipantMediaStateChanged(participantId: String, mediaType: MediaConfiguration.MediaType, mediaState: MediaConfiguration.MediaState)
	fun onMessageReceived(participantId: String, message: String)
	fun onSwitchMode()
	fun onLocalMediaStreamStarted()
	fun onLocalMediaStreamStopped(sessionId: String)
}

package com.wt.sdk

/**
 * Lost connections, local and remote, and their recovery.
 */
interface SessionReconnectListener {
	fun onLocalConnectionLost()
	fun onLocalConnectionResumed()
	fun onRemoteConnectionLost(participantId: String)
	fun onParticipantReconnecting(participantId: String)
	fun onParticipantReconnected(participantId: String, oldParticipantId: String)
}

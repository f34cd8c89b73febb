package com.wt.sdk

import com.wt.sdk.data.participant.Participant

/**
 * The session's own connection: joined, left, or failed.
 */
interface SessionConnectionListener {
	fun onConnected(participants: List<Participant>)
	fun onDisconnected()
	fun onError(error: SessionError)
}

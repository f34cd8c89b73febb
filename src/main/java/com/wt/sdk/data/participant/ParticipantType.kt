package com.wt.sdk.data.participant

/**
 * What a participant sends and receives; ParticipantParser derives it from the server's flags.
 */
enum class ParticipantType {
	FULL_PARTICIPANT,
	AV_BROADCASTER,
	A_BROADCASTER,
	VIEWER
}

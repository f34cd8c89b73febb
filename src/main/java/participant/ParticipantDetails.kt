package participant

import com.wt.sdk.data.participant.ParticipantType

/**
 * A participant as the call server describes it; ParticipantParser fills it.
 */
class ParticipantDetails {
	var id = ""
	var name = ""
	var timestamp = 0L
	var isSynchronizer = false
	var isBroadcaster = false
	var isViewer = false
	var networkState = ""
	var oldParticipantId = ""
	var isStreamAudio = false
	var isStreamVideo = false
	var isAudioEnabled = true
	var isVideoEnabled = true
	var participantType = ParticipantType.FULL_PARTICIPANT
}

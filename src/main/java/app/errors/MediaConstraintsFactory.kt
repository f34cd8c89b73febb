/*
 * Builds the WebRTC offer constraints for a participant type. Each of the four helpers turns the
 * type into one "true"/"false" key pair, and createConstraints puts all four in the mandatory list
 * in the order send audio, send video, receive audio, receive video. The object keeps no state.
 */
package app.errors

import com.wt.sdk.data.participant.ParticipantType
import org.webrtc.MediaConstraints
import org.webrtc.MediaConstraints.KeyValuePair

object MediaConstraintsFactory {
    fun receiveAudioConstraint(
        participantType: ParticipantType
    ): KeyValuePair {
        // Only the two broadcaster types ask to receive no audio. VIEWER and FULL_PARTICIPANT both
        // give "true".
        val recvAudio = !(
            participantType == ParticipantType.A_BROADCASTER || participantType == ParticipantType.AV_BROADCASTER)
        return KeyValuePair(
            "OfferToReceiveAudio",
            recvAudio.toString()
        )
    }

    fun sendAudioConstraint(participantType: ParticipantType): KeyValuePair {
        // Only VIEWER sends no audio, so A_BROADCASTER still gets "true" here.
        val sendAudio = !(participantType == ParticipantType.VIEWER)
        return KeyValuePair("OfferToSendAudio", sendAudio.toString())
    }

    fun sendVideoConstraint(
        participantType: ParticipantType
    ): KeyValuePair {
        // VIEWER and A_BROADCASTER send no video. For example, AV_BROADCASTER gives "true" and
        // A_BROADCASTER gives "false".
        val sendVideo = !(
            participantType == ParticipantType.VIEWER || participantType == ParticipantType.A_BROADCASTER)
        return KeyValuePair(
            "OfferToSendVideo",
            sendVideo.toString()
        )
    }

    fun receiveVideoConstraint(
        participantType: ParticipantType
    ): KeyValuePair {
        // Follows the same rule as receiving audio: broadcasters receive nothing, and every other
        // type receives.
        val recvVideo = !(
            participantType == ParticipantType.A_BROADCASTER || participantType == ParticipantType.AV_BROADCASTER)
        return KeyValuePair(
            "OfferToReceiveVideo",
            recvVideo.toString()
        )
    }

    fun createConstraints(participantType: ParticipantType): MediaConstraints {
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory
            .add(sendAudioConstraint(participantType))
        mediaConstraints.mandatory
            .add(sendVideoConstraint(participantType))
        mediaConstraints.mandatory
            .add(receiveAudioConstraint(participantType))
        mediaConstraints.mandatory
            .add(receiveVideoConstraint(participantType))
        return mediaConstraints
    }
}

/*
 * Drives the publishing connection of the local participant: it offers the local tracks without
 * asking to receive, and hands its SDP and ICE candidates to a listener. Setting the participant
 * type creates the offer; the offer is set as local description; the listener then starts the
 * stream with it; and the answer from onLocalSdp becomes the remote description. Callbacks are
 * posted to the shared executor.
 */
package app.rtc.call

import app.errors.MediaConstraintsFactory
import com.wt.sdk.data.participant.ParticipantType
import com.wt.sdk.params.MediaConfiguration
import java.util.concurrent.ExecutorService
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription

class ParticipantPeer(id: String, executor: ExecutorService) :
    BasePeer(id, executor) {

    var listener: ParticipantListener? = null

    /**
     * Kept from onCreateSuccess so that onSetSuccess can pass its SDP text.
     */
    var localDescription: SessionDescription? = null

    override fun release() {
        // Senders are removed before the connection is closed and disposed.
        removeSendersOfKind("audio")
        removeSendersOfKind("video")
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        listener = null
        audioTrack = null
        videoTrack = null
    }

    override fun onCreateSuccess(sdp: SessionDescription) {
        executor.execute {
            localDescription = sdp
            // Only the first created description is applied.
            if (peerConnection?.localDescription == null) {
                peerConnection?.setLocalDescription(this, localDescription)
            }
        }
    }

    override fun onSetSuccess() {
        executor.execute {
            // onSetSuccess fires for both the local and the remote set; a missing remote
            // description marks the local one, so the stream starts only once.
            if (peerConnection?.remoteDescription == null) {
                // The second argument is true only for FULL_PARTICIPANT and AV_BROADCASTER.
                listener?.startLocalMediaStream(
                    localDescription?.description,
                    participantType == ParticipantType.FULL_PARTICIPANT || participantType == ParticipantType.AV_BROADCASTER
                )
            }
        }
    }

    override fun sendIceCandidate(iceCandidate: IceCandidate?) {
        executor.execute {
            // A null candidate is forwarded as nulls.
            listener?.addIceCandidate(
                iceCandidate?.sdpMid,
                iceCandidate?.sdpMLineIndex,
                connectionId,
                iceCandidate?.sdp
            )
        }
    }

    override fun onLocalSdp(sdp: String) {
        executor.execute {
            // An empty SDP is ignored, and only the first answer is applied.
            if (sdp.isNotEmpty()) {
                if (peerConnection?.remoteDescription == null) {
                    peerConnection?.setRemoteDescription(
                        this,
                        SessionDescription(SessionDescription.Type.ANSWER, sdp)
                    )
                }
            }
        }
    }

    override fun onParticipantTypeSet(participantType: ParticipantType) {
        executor.execute {
            // The type is updated first, so the constraints below read the new value.
            updateParticipantType(participantType)
            peerConnection?.let {
                val type = this.participantType
                val mediaConstraints = MediaConstraints()
                mediaConstraints.mandatory.add(MediaConstraintsFactory.sendAudioConstraint(type))
                mediaConstraints.mandatory.add(MediaConstraintsFactory.sendVideoConstraint(type))
                mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
                mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
                // The result comes back through onCreateSuccess.
                it.createOffer(this, mediaConstraints)
            }
        }
    }

    override fun onMediaStateChanged(
        mediaType: MediaConfiguration.MediaType,
        mediaState: MediaConfiguration.MediaState
    ) {
        executor.execute {
            listener?.updateSettings(mediaType.toString(), mediaState.toString())
        }
    }

    override fun sendSdp(oldParticipantId: String) {
        // Unlike the other callbacks, this runs on the calling thread.
        listener?.onPeerReconnected(oldParticipantId)
    }

}

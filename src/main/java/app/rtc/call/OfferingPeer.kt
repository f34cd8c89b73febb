/*
 * Runs a two-way negotiation whose send side follows the participant type.
 * createSessionDescription queues createSessionDescriptionNow on executor, which trims or adds
 * senders and then creates an offer or answer through a local observer. That observer sets the
 * result as the local description and reports it to the media session. Remote SDP arrives through
 * onSdpAnswer and onSdpOffer: a remote offer that applies leads to a local answer, and one that
 * fails leads to a fresh offer. All these paths share sessionDescription, and its type when a
 * local set succeeds decides whether the media session gets a subscription or a connection
 * response.
 */
package app.rtc.call

import app.errors.MediaConstraintsFactory
import com.wt.sdk.data.participant.ParticipantType
import com.wt.sdk.params.MediaConfiguration
import java.util.concurrent.ExecutorService
import org.webrtc.IceCandidate
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/*
 * This peer triggers sending SdpOffer
 */
class OfferingPeer(
  id: String,
  executor: ExecutorService
) : BasePeer(id, executor) {

  var sessionDescription: SessionDescription? = null

  var mediaSession: MediaSession? = null

  override fun onPeerCreated() {
    createSessionDescription(SessionDescription.Type.OFFER)
  }

  override fun restartNegotiation() {
    // Clearing the senders first lets createSessionDescriptionNow add the current tracks again,
    // since it adds tracks only when no sender remains.
    removeSendersOfKind(KIND_AUDIO)
    removeSendersOfKind(KIND_VIDEO)
    createSessionDescription(SessionDescription.Type.OFFER)
  }

  override fun release() {
    removeSendersOfKind(KIND_AUDIO)
    removeSendersOfKind(KIND_VIDEO)
    peerConnection?.close()
    peerConnection?.dispose()

    peerConnection = null
    mediaSession = null
    audioTrack = null
    videoTrack = null
  }

  override fun onRemoteParticipantType(participantType: ParticipantType) {
    updateParticipantType(participantType)
    createSessionDescription(SessionDescription.Type.OFFER)
  }


  // Infrastructure --------------------------------------------------------------------------------------------------
  fun createSessionDescription(typeSdp: SessionDescription.Type) {
    executor.execute { createSessionDescriptionNow(this, typeSdp) }
  }

  private fun createSessionDescriptionNow(offeringPeer: OfferingPeer, typeSdp: SessionDescription.Type) {
    val sdpObserver = object : SdpObserver {
      override fun onCreateSuccess(sdp: SessionDescription) {
        sessionDescription = sdp
        peerConnection?.setLocalDescription(this, sessionDescription)
      }

      override fun onCreateFailure(error: String) {
      }

      // This reads the peer's stored description, not the created one. After onSdpOffer,
      // onCreateSuccess replaces the stored OFFER with the created ANSWER, so a local answer
      // reaches incomingConnectionResponse.
      override fun onSetSuccess() {
        val sdp = offeringPeer.sessionDescription
        if (sdp?.type == SessionDescription.Type.OFFER) {
          offeringPeer.mediaSession?.subscribeOnMediaStream(sdp?.description, connectionId)
        } else if (sdp?.type == SessionDescription.Type.ANSWER) {
          offeringPeer.mediaSession?.incomingConnectionResponse(connectionId, sdp?.description)
        }
      }

      override fun onSetFailure(error: String) {
      }
    }

    // The send side depends on the participant type: VIEWER sends nothing, A_BROADCASTER keeps
    // only audio, and any other type sends audio and video.
    if (participantType == ParticipantType.VIEWER) {
      removeSendersOfKind(KIND_AUDIO)
      removeSendersOfKind(KIND_VIDEO)
    } else if(participantType == ParticipantType.A_BROADCASTER) {
      removeSendersOfKind(KIND_VIDEO)
    } else {
      // Tracks are added only when there are no senders, so repeated offers don't add duplicates.
      // If adding audio throws, the error is printed and video is still attempted.
      if (peerConnection?.senders?.isEmpty() == true) {
        try {
          audioTrack?.let { peerConnection?.addTrack(it) }
        } catch (e: Exception) {
          e.printStackTrace()
        }
        addLocalVideoTrack()
      }
    }

    // Types other than OFFER and ANSWER create nothing.
    when (typeSdp) {
      SessionDescription.Type.ANSWER ->
        peerConnection?.createAnswer(
          sdpObserver,
          MediaConstraintsFactory.createConstraints(participantType)
        )
      SessionDescription.Type.OFFER ->
        peerConnection?.createOffer(
          sdpObserver,
          MediaConstraintsFactory.createConstraints(participantType)
        )
      else -> {}
    }
  }

  override fun sendIceCandidate(iceCandidate: IceCandidate?) {
    executor.execute { addIceCandidateNow(this, iceCandidate) }
  }

  private fun addIceCandidateNow(offeringPeer: OfferingPeer, iceCandidate: IceCandidate?) {
    offeringPeer.mediaSession?.addIceCandidate(
      iceCandidate?.sdpMid,
      iceCandidate?.sdpMLineIndex,
      connectionId,
      iceCandidate?.sdp
    )
  }

  override fun onSdpAnswer(sdpAnswer: String) {
    // This overwrites the stored description, so a later local onSetSuccess would see ANSWER. The
    // remote set reports to this peer as its observer.
    sessionDescription = SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer)
    peerConnection?.setRemoteDescription(this, sessionDescription)
  }

  override fun onSdpOffer(sdpOffer: String) {
    sessionDescription = SessionDescription(SessionDescription.Type.OFFER, sdpOffer)
    // The remote set uses its own observer, so that success or failure picks the next description
    // to create; its create callbacks do nothing.
    peerConnection?.setRemoteDescription(object : SdpObserver {
      override fun onSetFailure(error: String) {
        createSessionDescription(SessionDescription.Type.OFFER)
      }

      override fun onSetSuccess() {
        createSessionDescription(SessionDescription.Type.ANSWER)
      }

      override fun onCreateSuccess(sdp: SessionDescription) {
      }

      override fun onCreateFailure(error: String) {
      }

    }, sessionDescription)
  }

  override fun onIceReceivingChanged(receiving: Boolean) {
    executor.execute { unsubscribeNow(this, receiving) }
  }

  /**
   * The peer unsubscribes on any change. When receiving is true, a new offer follows, and setting
   * it as the local description subscribes again.
   */
  private fun unsubscribeNow(offeringPeer: OfferingPeer, receiving: Boolean) {
    offeringPeer.mediaSession?.unsubscribeFromMediaStream(connectionId)
    if (receiving) {
      offeringPeer.createSessionDescription(SessionDescription.Type.OFFER)
    }
  }

  override fun onMediaStateChanged(
    mediaType: MediaConfiguration.MediaType,
    mediaState: MediaConfiguration.MediaState
  ) {
    executor.execute { updateMediaSettingsNow(this, mediaType, mediaState) }
  }

  private fun updateMediaSettingsNow(
    offeringPeer: OfferingPeer,
    mediaType: MediaConfiguration.MediaType,
    mediaState: MediaConfiguration.MediaState
  ) {
    // Enum values are sent as their toString names.
    offeringPeer.mediaSession?.updateSettings(
      mediaType.toString(),
      mediaState.toString()
    )
  }

  override fun sendSdp(oldParticipantId: String) {
    mediaSession?.onPeerReconnected(oldParticipantId)
  }

  companion object {
    private val KIND_VIDEO = "video"
    private val KIND_AUDIO = "audio"
  }
}

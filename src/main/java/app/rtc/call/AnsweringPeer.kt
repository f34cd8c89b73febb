/*
 * Drives a receive-only negotiation. When the remote participant type arrives, it builds an offer
 * that asks to receive but never send, sets it as the local description, and hands its SDP to the
 * media session for subscription. The class is its own SdpObserver, so onCreateSuccess and
 * onSetSuccess continue the chain, and most callbacks move their work onto executor. The remote
 * answer is applied at most once, and the remote-description checks stop subscription from
 * repeating after it.
 */
package app.rtc.call

import app.errors.MediaConstraintsFactory
import com.wt.sdk.data.participant.ParticipantType
import java.util.concurrent.ExecutorService
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription

/*
 * Receive-only peer: sends an SdpOffer and applies the remote SdpAnswer
 */
class AnsweringPeer(
  id: String,
  executor: ExecutorService,
) : BasePeer(id, executor) {

  var sessionDescription: SessionDescription? = null

  var mediaSession: MediaSession? = null

  override fun release() {
    peerConnection?.close()
    peerConnection?.dispose()

    peerConnection = null
    mediaSession = null
  }

  override fun onSdpAnswer(sdpAnswer: String) {
    // This guard keeps a repeated answer from being applied. Once the answer is set, the
    // onSetSuccess it triggers also skips subscribing.
    if (peerConnection?.remoteDescription == null)
      peerConnection?.setRemoteDescription(
        this,
        SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer)
      )
  }


  override fun onRemoteParticipantType(participantType: ParticipantType) {
    executor.execute { createOfferForParticipant(this, participantType) }
  }

  private fun createOfferForParticipant(
    answeringPeer: AnsweringPeer,
    participantType: ParticipantType
  ) {
    // The type is stored first, so the value read back below reflects this call.
    answeringPeer.updateParticipantType(participantType)
    peerConnection?.let {
      val participantType: ParticipantType? = answeringPeer.participantType

      // Receive-only offer: nothing is sent, receiving depends on the participant type.
      val pcConstraints = MediaConstraints()
      pcConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToSendAudio", "false"))
      pcConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToSendVideo", "false"))

      // The audio and video receive flags come from the stored participant type, which must be
      // non-null here or the unwrap throws.
      pcConstraints.mandatory.add(MediaConstraintsFactory.receiveAudioConstraint(participantType!!))
      pcConstraints.mandatory.add(MediaConstraintsFactory.receiveVideoConstraint(participantType))

      it.createOffer(answeringPeer, pcConstraints)
    }
  }

  // SdpOberver impl.
  override fun onCreateSuccess(sdp: SessionDescription) {
    executor.execute { applyLocalDescription(this, sdp) }
  }

  private fun applyLocalDescription(answeringPeer: AnsweringPeer, sdp: SessionDescription) {
    answeringPeer.sessionDescription = sdp
    // Only the first created offer becomes the local description; any later one only replaces the
    // stored sessionDescription.
    if (peerConnection?.localDescription == null)
      peerConnection?.setLocalDescription(answeringPeer, answeringPeer.sessionDescription)
  }

  override fun onSetSuccess() {
    executor.execute { subscribeIfRemoteMissing(this) }
  }

  private fun subscribeIfRemoteMissing(answeringPeer: AnsweringPeer) {
    // onSetSuccess fires for both local and remote sets. A missing remote description means the
    // local offer was just set, so the peer subscribes with that offer's SDP.
    if (peerConnection?.remoteDescription == null) {
      answeringPeer.mediaSession?.subscribeOnMediaStream(
        sessionDescription?.description,
        connectionId
      )
    }
  }


  override fun onIceReceivingChanged(receiving: Boolean) {
    executor.execute { unsubscribeNow(this) }
  }

  private fun unsubscribeNow(answeringPeer: AnsweringPeer) {
    answeringPeer.mediaSession?.unsubscribeFromMediaStream(connectionId)
  }


  /**
   * Local ICE candidates go to the media session, tagged with connectionId.
   */
  override fun sendIceCandidate(iceCandidate: IceCandidate?) {
    executor.execute { addIceCandidateNow(this, iceCandidate) }
  }

  private fun addIceCandidateNow(answeringPeer: AnsweringPeer, iceCandidate: IceCandidate?) {
    answeringPeer.mediaSession?.addIceCandidate(
      iceCandidate?.sdpMid,
      iceCandidate?.sdpMLineIndex,
      connectionId,
      iceCandidate?.sdp
    )
  }

  override fun sendSdp(oldParticipantId: String) {
    mediaSession?.onPeerReconnected(oldParticipantId)
  }
}

package app.rtc.call

/**
 * The signalling that the local publishing peer (ParticipantPeer) calls.
 */
interface ParticipantListener {
  fun startLocalMediaStream(sdpOffer: String?, isBroadcasting: Boolean)
  fun addIceCandidate(sdpMid: String?, sdpMLineIndex: Int?, connectionId: String, candidate: String?)
  fun updateSettings(mediaType: String, mediaState: String)
  fun onPeerReconnected(oldParticipantId: String)
}

/*
 * Peers hand their offers, answers and ICE candidates out through these calls; Session's
 * Signalling turns each into one request on the call server's socket.
 */
package app.rtc.call

/**
 * The signalling that the remote peers (OfferingPeer, AnsweringPeer) call.
 */
interface MediaSession {
  fun subscribeOnMediaStream(sdpOffer: String?, connectionId: String)
  fun incomingConnectionResponse(connectionId: String, sdpAnswer: String?)
  fun addIceCandidate(sdpMid: String?, sdpMLineIndex: Int?, connectionId: String, candidate: String?)
  fun unsubscribeFromMediaStream(connectionId: String)
  fun updateSettings(mediaType: String, mediaState: String)
  fun onPeerReconnected(oldParticipantId: String)
}

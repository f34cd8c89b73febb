package webrtc.stats

/**
 * The id argument is not stored; roundTripTime and packetsLost start at zero.
 */
open class RemoteStatsBase(id: String) {
    var roundTripTime = 0.0
    var packetsLost = 0
}

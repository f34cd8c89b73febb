package webrtc.stats

/**
 * The id argument is not stored; jitter and packetsLost start at zero.
 */
open class RemoteStatsBase(id: String) {
    var jitter = 0.0
    var packetsLost = 0
}

package webrtc.stats

/**
 * Identity is idVideo only; timestamp and packetsReceived can change while held in hashed
 * collections.
 */
class InBoundRtpVideo(val idVideo: String) : InBoundStatsBase(idVideo) {

    var timestamp: Long = 0
    var packetsReceived = 0

    override fun hashCode(): Int {
        return idVideo.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InBoundRtpVideo) return false
        return idVideo == other.idVideo
    }

    override fun toString(): String {
        return "InBoundRTPVideo(idVideo=$idVideo)"
    }

}

package webrtc.stats

/**
 * Identity is idVideo only; packetsReceived and packetsLost can change while held in hashed
 * collections.
 */
class InBoundRtpVideo(val idVideo: String) : InBoundStatsBase(idVideo) {

    var packetsReceived: Long = 0
    var packetsLost = 0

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

package webrtc.stats

/**
 * Equal by idVideo only, so updating packetsSent keeps it findable in hash sets.
 */
class OutBoundRtpVideo(val idVideo: String) : OutBoundStatsBase(idVideo) {
    var packetsSent: Long = 0

    override fun hashCode(): Int {
        return idVideo.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OutBoundRtpVideo) return false
        return idVideo == other.idVideo
    }

    override fun toString(): String {
        return "OutBoundRtpVideo(idVideo=$idVideo)"
    }
}

package webrtc.stats

/**
 * Equality and hash depend on idVideo only, not on roundTripTime or packetsLost.
 */
class RemoteInboundRtpVideo(val idVideo: String) : RemoteStatsBase(idVideo) {
    override fun hashCode(): Int {
        return idVideo.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteInboundRtpVideo) return false
        return idVideo == other.idVideo
    }

    override fun toString(): String {
        return "RemoteInboundRTPVideo(idVideo=$idVideo)"
    }
}

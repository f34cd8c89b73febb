package webrtc.stats

/**
 * Equality and hash use idAudio only; packetsReceived and packetsLost may change without altering
 * identity.
 */
class InBoundRtpAudio(val idAudio: String) : InBoundStatsBase(idAudio) {
    var packetsReceived: Long = 0
    var packetsLost: Long = 0

    override fun hashCode(): Int {
        return idAudio.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InBoundRtpAudio) return false
        return idAudio == other.idAudio
    }

    override fun toString(): String {
        return "InBoundRTPAudio(idAudio=$idAudio)"
    }
}

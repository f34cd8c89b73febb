package webrtc.stats

/**
 * Equality and hash use idAudio only; timestamp and bytesReceived may change without altering
 * identity.
 */
class InBoundRtpAudio(val idAudio: String) : InBoundStatsBase(idAudio) {
    var timestamp: Long = 0
    var bytesReceived: Long = 0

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

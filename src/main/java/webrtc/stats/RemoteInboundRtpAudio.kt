/*
 * Remote-inbound audio stats identified by idAudio alone. The round-trip time and packet loss come
 * from RemoteStatsBase and never affect equality.
 */
package webrtc.stats

class RemoteInboundRtpAudio(val idAudio: String) : RemoteStatsBase(idAudio) {
    override fun hashCode(): Int {
        return idAudio.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteInboundRtpAudio) return false
        return idAudio == other.idAudio
    }

    override fun toString(): String {
        return "RemoteInboundRTPAudio(idAudio=$idAudio)"
    }
}

package webrtc.stats

/**
 * Identity is audioId alone; an AudioTrack2 never equals a VideoTrack2 with the same id.
 */
class AudioTrack2(val audioId: String) : TrackStatsBase(audioId) {
    override fun hashCode(): Int {
        return audioId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioTrack2) return false
        return audioId == other.audioId
    }

    override fun toString(): String {
        return "AudioTrack(audioId=$audioId)"
    }
}

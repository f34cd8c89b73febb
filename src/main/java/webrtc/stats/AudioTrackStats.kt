package webrtc.stats

/**
 * Identity is audioId alone; an AudioTrackStats never equals a VideoTrackStats with the same id.
 */
class AudioTrackStats(val audioId: String) : TrackStatsBase(audioId) {
    override fun hashCode(): Int {
        return audioId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioTrackStats) return false
        return audioId == other.audioId
    }

    override fun toString(): String {
        return "AudioTrack(audioId=$audioId)"
    }
}

/*
 * Video track stats whose equality and hash use videoId only, so it never equals an
 * AudioTrackStats with the same id.
 */
package webrtc.stats

class VideoTrackStats(val videoId: String) : TrackStatsBase(videoId) {
    override fun hashCode(): Int {
        return videoId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoTrackStats) return false
        return videoId == other.videoId
    }

    override fun toString(): String {
        return "VideoTrack(videoId=$videoId)"
    }
}

package quality

/**
 * One QoS sample: packets lost (received), packets received or sent (timestamp) and the remote
 * round-trip time in seconds (jitter), as RtcStatsMapper fills it, read by QualityScorer as the
 * sample's start, length and seconds.
 */
class Stats {
    var received = 0
    var timestamp = 0L
    var jitter = 0.0

    val start: Double
        get() = received.toDouble()
    val length: Double
        get() = timestamp.toDouble()
    val seconds: Double
        get() = jitter

    override fun toString(): String = "Stats(received=$received, timestamp=$timestamp, jitter=$jitter)"
}

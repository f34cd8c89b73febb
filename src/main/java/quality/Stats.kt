package quality

/**
 * One QoS sample: packets lost, packets received or sent and the remote round-trip time in
 * seconds, as RtcStatsMapper fills it, read by QualityScorer as Doubles.
 */
class Stats {
    var packetsLost = 0
    var packetCount = 0L
    var roundTripTime = 0.0

    val lost: Double
        get() = packetsLost.toDouble()
    val count: Double
        get() = packetCount.toDouble()
    val roundTripSeconds: Double
        get() = roundTripTime

    override fun toString(): String = "Stats(packetsLost=$packetsLost, packetCount=$packetCount, roundTripTime=$roundTripTime)"
}

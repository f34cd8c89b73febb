/*
 * Checks QualityScorer's score from packet loss and round-trip time, the running mean over
 * samples, and the grade bounds. QualityScorer keeps its lists in shared mutable fields, so reset
 * replaces all four before each case and is called again within a case to start over.
 */
package quality

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class QualityScorerTest {
    /**
     * The counts are running totals, so loss is taken from the difference between samples; seconds
     * is the round-trip time.
     */
    private fun sample(lost: Int, received: Long, seconds: Double) =
        Stats().apply { packetsLost = lost; packetCount = received; roundTripTime = seconds }

    @Before
    fun reset() {
        QualityScorer.primaryStats = RecordList()
        QualityScorer.secondaryStats = RecordList()
        QualityScorer.primaryScores = DoubleList()
        QualityScorer.secondaryScores = DoubleList()
    }

    @Test
    fun lostShareOfAllPacketsLowersTheRunningMean() {
        assertEquals(4.42, QualityScorer.addStats(sample(0, 0, 0.02)), 0.0)
        // 10 lost of 100 between the samples: 4.42 and 3.43 average to 3.92
        assertEquals(3.92, QualityScorer.addStats(sample(10, 90, 0.02)), 0.0)
        QualityScorer.secondaryStats.add(sample(0, 0, 0.02))
        // computeScore(false) works from secondaryStats and gives the same 4.42, then 3.92, that
        // addStats gave.
        assertEquals(4.42, QualityScorer.computeScore(false), 0.0)
        QualityScorer.secondaryStats.add(sample(10, 90, 0.02))
        assertEquals(3.92, QualityScorer.computeScore(false), 0.0)
    }

    @Test
    fun markerForOneSampleOrNoSpreadCountsAsNoLoss() {
        // A single sample has nothing to take a difference from, so its 5 lost of 100 count as no
        // loss.
        assertEquals(4.42, QualityScorer.addStats(sample(5, 95, 0.02)), 0.0)
        // the totals stay at 100, so the 5 more lost packets give no ratio
        assertEquals(4.42, QualityScorer.addStats(sample(10, 90, 0.02)), 0.0)
    }

    @Test
    fun delayIsPenalisedOnlyAbove177point3() {
        assertEquals(4.38, QualityScorer.addStats(sample(0, 0, 0.1)), 0.0)
        // Each delay is scored from an empty list, hence the reset in between.
        reset()
        assertEquals(4.26, QualityScorer.addStats(sample(0, 0, 0.2)), 0.0)
    }

    @Test
    fun qualityOutsideZeroToHundredIsClampedAndLeftOutOfTheMean() {
        // A round-trip of 1 s scores 0.0 and a negative one 4.5 after clamping; neither enters the
        // mean, so the next normal sample scores its own 4.42.
        assertEquals(0.0, QualityScorer.addStats(sample(0, 0, 1.0)), 0.0)
        assertEquals(4.5, QualityScorer.addStats(sample(0, 0, -0.3)), 0.0)
        assertEquals(4.42, QualityScorer.addStats(sample(0, 0, 0.02)), 0.0)
    }

    @Test
    fun classifyBounds() {
        // GOOD starts at 3.8 and EXCELLENT at 4.0, and each bound is inclusive.
        assertEquals(QualityScorer.Grade.BAD, QualityScorer.classify(3.79))
        assertEquals(QualityScorer.Grade.GOOD, QualityScorer.classify(3.8))
        assertEquals(QualityScorer.Grade.GOOD, QualityScorer.classify(3.99))
        assertEquals(QualityScorer.Grade.EXCELLENT, QualityScorer.classify(4.0))
    }
}

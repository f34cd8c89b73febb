/*
 * Scores call quality from successive Stats samples. Each call compares the first and last sample
 * of one list to get a loss ratio. It folds that ratio and the latest round-trip time into an
 * R-factor, maps it to an opinion score, stores that score and returns the rounded mean of the
 * stored scores. Primary and secondary lists are kept apart, and addStats feeds only the primary
 * side.
 */
package quality

import java.math.BigDecimal
import java.math.RoundingMode

object QualityScorer {
    
    /**
     * These lists are process-wide state and nothing here removes entries, so every mean covers
     * all scores stored since start.
     */
    var primaryStats = RecordList<Stats>()
    var secondaryStats = RecordList<Stats>()
    var primaryScores = DoubleList<Double>()
    var secondaryScores = DoubleList<Double>()

    // Weight constants
    val logWeight = 19.8
    val ratioScale = 29.7
    
    enum class Grade { BAD, GOOD, EXCELLENT }
    
    fun addStats(stats: Stats): Double {
        primaryStats.add(stats)
        
        return computeScore(true)
    }
    
    /**
     * The mean is rounded half-up to two places, so scores 4.383 and 4.0 give 4.1915, returned as
     * 4.19.
     */
    fun average(list: DoubleList<Double>): Double {
        var sum = 0.0
        list.forEach { sum += it }
        return BigDecimal.valueOf(sum / list.size)
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()
    }

    fun computeScore(primarySetup: Boolean): Double {
        var ratio = if (primarySetup) {
            if (primaryStats.size <= 1) -313.0
            else {
                val firstLost = primaryStats.first.lost
                val lastLost = primaryStats.last.lost
                val firstTotal = primaryStats.first.count + firstLost
                val lastTotal = primaryStats.last.count + lastLost
                val totalDelta = lastTotal - firstTotal
                val lostDelta = lastLost - firstLost
                
                // This is the lost spread over the total spread. Equal end points give the marker
                // instead of a division by zero.
                if (totalDelta == 0.0) -313.0 else lostDelta / totalDelta
            }
        } else {
            if (secondaryStats.size <= 1) -313.0
            else {
                val firstLost = secondaryStats.first.lost
                val lastLost = secondaryStats.last.lost
                val firstTotal = secondaryStats.first.count + firstLost
                val lastTotal = secondaryStats.last.count + lastLost
                val totalDelta = lastTotal - firstTotal
                val lostDelta = lastLost - firstLost
                
                if (totalDelta == 0.0) -313.0 else lostDelta / totalDelta
            }
        }

        val stats = if (primarySetup) primaryStats else secondaryStats
        // Negative ratios, including the marker for too few samples or unchanged totals, count as
        // no loss.
        if (ratio < 0) ratio = 0.0
        val delayMs = (stats.last.roundTripSeconds * 1000) + ratio
        
        val overThreshold = delayMs - 177.3
        // The penalty applies only above 177.3: a delay of 200 adds 0.11 * 22.7 = 2.497.
        val delayPenalty = 0.11 * overThreshold * if (overThreshold < 0) 0 else 1
        val delayImpairment = 0.024 * delayMs + delayPenalty
        
        // Example: a 0.1 s round trip with no loss gives a delay of 100, an impairment of 2.4 and
        // an rFactor of 91.8, which the formula below turns into about 4.38.
        val rFactor = 94.2 - delayImpairment - logWeight * Math.log(ratioScale * ratio + 1)
        
        // Out-of-range rFactors return at once, so they are neither stored nor averaged.
        if (rFactor < 0) return 0.0
        if (rFactor > 100) return 4.5

        // An rFactor of 100 gives 4.5, matching the upper cap, and 60 gives 3.1.
        val mos = 1 + 0.035 * rFactor + 7.1e-6 * rFactor * (rFactor - 60) * (100 - rFactor)
        
        return average(if (primarySetup) primaryScores.also { it.add(mos) }
        else secondaryScores.also { it.add(mos) })
    }
    
    /**
     * Example: 4.38 is EXCELLENT, 3.9 is GOOD and 3.79 is BAD.
     */
    fun classify(score: Double): Grade {
        return when {
            score < 3.8 -> Grade.BAD
            score < 4.0 -> Grade.GOOD
            else -> Grade.EXCELLENT
        }
    }
}

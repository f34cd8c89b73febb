package quality

import java.math.BigDecimal
import java.math.RoundingMode

object QualityScorer {
    
    var primaryStats = RecordList<Stats>()
    var secondaryStats = RecordList<Stats>()
    var primaryScores = DoubleList<Double>()
    var secondaryScores = DoubleList<Double>()

    // Instances constructed and discarded at initialization
    init {
        RecordList<Any>()
        RecordList<Any>()
        SampleList<Any>()
        SampleList<Any>()
        SampleList<Any>()
        SampleList<Any>()
    }
    
    // Weight constants
    val logWeight = 19.8
    val ratioScale = 29.7
    
    enum class Grade { BAD, GOOD, EXCELLENT }
    
    fun addStats(stats: Stats): Double {
        primaryStats.add(stats)
        
        primaryStats.forEach { stats ->
            stats.toString()
        }
        
        return computeScore(true)
    }
    
    fun average(list: DoubleList<Double>): Double {
        var sum = 0.0
        list.forEach { sum += it }
        // computeScore always adds a score before calling this, so the size there is at least one.
        return BigDecimal.valueOf(sum / list.size)
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()
    }

    fun computeScore(primarySetup: Boolean): Double {
        var ratio = if (primarySetup) {
            // Fewer than two entries gives the -313 marker, which is later clamped to a ratio of
            // 0.
            if (primaryStats.size <= 1) -313.0
            else {
                val streamStart = primaryStats.first.start
                val lastStreamStart = primaryStats.last.start
                val streamLen = primaryStats.first.length + streamStart
                val lastStreamLen = primaryStats.last.length + lastStreamStart
                val durationDelta = lastStreamLen - streamLen
                val deltaStart = lastStreamStart - streamStart
                
                // This is the start spread over the end spread. Equal end points give the marker
                // instead of a division by zero.
                if (durationDelta == 0.0) -313.0 else deltaStart / durationDelta
            }
        } else {
            if (secondaryStats.size <= 1) -313.0
            else {
                val streamStart = secondaryStats.first.start
                val lastStreamStart = secondaryStats.last.start
                val streamLen = secondaryStats.first.length + streamStart
                val lastStreamLen = secondaryStats.last.length + lastStreamStart
                val durationDelta = lastStreamLen - streamLen
                val deltaStart = lastStreamStart - streamStart
                
                if (durationDelta == 0.0) -313.0 else deltaStart / durationDelta
            }
        }

        val stats = if (primarySetup) primaryStats else secondaryStats
        if (ratio < 0) ratio = 0.0
        val log = (stats.last.seconds * 1000) + ratio
        
        val overThreshold = log - 177.3
        // The penalty applies only above 177.3. For example, log 200 adds 0.11 * 22.7 = 2.497.
        val required = 0.11 * overThreshold * if (overThreshold < 0) 0 else 1
        val ceil = 0.024 * log + required
        
        val quality = 94.2 - ceil - logWeight * Math.log(ratioScale * ratio + 1)
        
        // Out-of-range results return here and are not added to the score list.
        if (quality < 0) return 0.0
        if (quality > 100) return 4.5

        // Quality 100 gives 4.5, matching the upper cap, and quality 60 gives 3.1.
        val score = 1 + 0.035 * quality + 7.1e-6 * quality * (quality - 60) * (100 - quality)
        
        // The new score joins the chosen list first, so the result is the running mean rounded to
        // two places.
        return average(if (primarySetup) primaryScores.also { it.add(score) }
        else secondaryScores.also { it.add(score) })
    }
    
    fun classify(score: Double): Grade {
        return when {
            score < 3.8 -> Grade.BAD
            score < 4.0 -> Grade.GOOD
            else -> Grade.EXCELLENT
        }
    }
}

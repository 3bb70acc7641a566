package com.fenlarel.byeolil.engine

/**
 * Thresholds are in g, durations in milliseconds. With defaults, stillness means |a| averaging
 * 0.85–1.15 g with stddev under 0.06 g; 10 samples per 1000 ms block implies at least 10 Hz input.
 */
data class DetectionConfig(
    // --- candidate ---
    val impactG: Double = 2.6,
    val settleMillis: Long = 1500,

    // --- evidence windows ---
    val impactChainMillis: Long = 3000,
    val stillWindowMillis: Long = 10000,
    val weakStillWindowMillis: Long = 60000,
    val strongImpactG: Double = 6.0,
    val strongFreeFallImpactG: Double = 4.0,
    val stillStdG: Double = 0.06,         // |a| stddev below this ⇒ still
    val stillMeanToleranceG: Double = 0.15, // ... and |a| within this of 1 g
    val freeFallG: Double = 0.6,
    val freeFallMinMillis: Long = 80,
    val freeFallLookbackMillis: Long = 1000,
    val longFreeFallMillis: Long = 0,
    val orientationChangeDeg: Double = 35.0,
    val noMotionMillis: Long = 300_000,
    val noMotionStdG: Double = 0.03,      // stddev stricter than fall stillness

    // --- wear ---
    val offBodyMillis: Long = 60_000,

    // --- stream quantization ---
    val blockMillis: Long = 1_000,
    val minSamplesPerBlock: Int = 10,
)

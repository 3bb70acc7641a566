package com.fenlarel.byeolil.engine

/** A detected fall. [orientationChangeDeg] may be null. */
data class FallDetected(
    override val atMillis: Long,
    val impactAtMillis: Long,
    val peakG: Double,
    val freeFall: Boolean,
    val orientationChangeDeg: Double?,
    val stillSeconds: Long,
) : Detection

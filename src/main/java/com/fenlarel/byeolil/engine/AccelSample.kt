/*
 * Holds one timestamped accelerometer sample and computes its total acceleration magnitude,
 * divided by STANDARD_GRAVITY to express it in g.
 */
package com.fenlarel.byeolil.engine

import kotlin.math.sqrt

data class AccelSample(
    val tMillis: Long,
    val x: Double,
    val y: Double,
    val z: Double,
) {
    /** |a| expressed in g. */
    val magnitudeG: Double
        get() = sqrt(x * x + y * y + z * z) / STANDARD_GRAVITY
}

/*
 * Event for a sustained low-g drop, carrying when the run started and its lowest magnitude in g.
 */
package com.fenlarel.byeolil.engine

data class FreeFallDetected(
    override val atMillis: Long,
    val sinceMillis: Long,
    val minG: Double,
) : Detection

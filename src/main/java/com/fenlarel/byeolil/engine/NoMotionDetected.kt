/*
 * Event for a long quiet stretch, stamped at the block end with its start.
 */
package com.fenlarel.byeolil.engine

data class NoMotionDetected(
    override val atMillis: Long,
    val sinceMillis: Long,
) : Detection

/*
 * Event emitted once the watch has been off body long enough, with start.
 */
package com.fenlarel.byeolil.engine

data class WatchOff(
    override val atMillis: Long,
    val sinceMillis: Long,
) : Detection

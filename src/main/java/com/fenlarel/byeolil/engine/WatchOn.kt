/*
 * Event for the watch returning on body, with off time in whole seconds.
 */
package com.fenlarel.byeolil.engine

data class WatchOn(
    override val atMillis: Long,
    val offSeconds: Long,
) : Detection

/*
 * Gives engine detections a shared contract: each one reports the millisecond time it occurred.
 */
package com.fenlarel.byeolil.engine

interface Detection {
    val atMillis: Long
}

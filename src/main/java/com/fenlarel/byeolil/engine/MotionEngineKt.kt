@file:JvmName("MotionEngineKt")

package com.fenlarel.byeolil.engine

/**
 * Samples further apart than this end a long free-fall run.
 */
const val FREE_FALL_MAX_GAP_MILLIS = 100L

const val STANDARD_GRAVITY = 9.80665

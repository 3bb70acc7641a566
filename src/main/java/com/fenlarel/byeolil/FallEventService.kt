/*
 * Forwards each fall event to Guardian. It posts to the main looper so that Guardian changes state
 * on the same thread AlertActivity renders on.
 */
package com.fenlarel.byeolil

import android.os.Handler
import android.os.Looper

import androidx.health.services.client.PassiveListenerService
import androidx.health.services.client.data.HealthEvent

/** Receives fall events from Health Services and hands them to Guardian on the main thread. */
class FallEventService : PassiveListenerService() {

    override fun onHealthEventReceived(event: HealthEvent) {
        // Other event types are ignored.
        if (event.type != HealthEvent.Type.FALL_DETECTED) return
        // A detected fall is passed on as a suspicion.
        Handler(Looper.getMainLooper()).post { Guardian.suspect(Guardian.Cause.DEVICE_FALL) }
    }
}

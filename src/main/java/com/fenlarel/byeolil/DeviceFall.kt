/*
 * Turns delivery of fall events to FallEventService on and off. Calling register without
 * activity-recognition permission does nothing, so that permission has to be granted first.
 */
package com.fenlarel.byeolil

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.HealthEvent
import androidx.health.services.client.data.PassiveListenerConfig

/**
 * Registers for fall-detected health events through Health Services passive
 * monitoring; the events are delivered to FallEventService.
 */
object DeviceFall {

    fun register(context: Context) {
        if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val config = PassiveListenerConfig.builder()
            .setHealthEventTypes(setOf(HealthEvent.Type.FALL_DETECTED))
            .build()
        // runCatching only catches exceptions thrown while starting the request. The returned
        // future is not kept, so the registration result is not checked here.
        runCatching {
            HealthServices.getClient(context).passiveMonitoringClient
                .setPassiveListenerServiceAsync(FallEventService::class.java, config)
        }
    }

    fun clear(context: Context) {
        runCatching {
            HealthServices.getClient(context).passiveMonitoringClient
                .clearPassiveListenerServiceAsync()
        }
    }
}

package com.fenlarel.byeolil

import android.hardware.Sensor
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OffWristRestTest {

    private val watch = Watch(Sensor.TYPE_HEART_RATE, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, Sensor.TYPE_ACCELEROMETER)

    @After fun stop() = watch.close()

    /** Whether heart rate, location and motion are each on. */
    private fun awake(): List<Boolean> {
        val heart = watch.sensors.getValue(Sensor.TYPE_HEART_RATE)
        val accel = watch.sensors.getValue(Sensor.TYPE_ACCELEROMETER)
        return listOf(
            watch.sensorShadow.hasListener(watch.service, heart),
            shadowOf(watch.app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners()
                .contains(watch.service),
            watch.sensorShadow.listeners.any { watch.sensorShadow.hasListener(it, accel) },
        )
    }

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun aMinuteOffTheWristRestsTheSensorsAndWearingWakesThem() {
        watch.send(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 0f)
        later(59)
        assertEquals(listOf(true, true, true), awake())
        later(1)
        assertEquals(listOf(false, false, false), awake())
        watch.send(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 1f)
        assertEquals(listOf(true, true, true), awake())
    }

    @Test fun restRules() {
        val rest = OffWristRest(60_000L)
        assertEquals(OffWristRest.Action.NONE, rest.worn(false, 1_000))
        rest.worn(false, 30_000)
        assertEquals(61_000L, rest.dueAt())
        assertEquals(OffWristRest.Action.NONE, rest.tick(60_999))
        assertEquals(OffWristRest.Action.PAUSE, rest.tick(61_000))
        assertEquals(OffWristRest.Action.NONE, rest.tick(90_000))
        assertNull(rest.dueAt())
        assertEquals(OffWristRest.Action.RESUME, rest.worn(true, 95_000))
        assertEquals(OffWristRest.Action.NONE, rest.worn(true, 96_000))
    }
}

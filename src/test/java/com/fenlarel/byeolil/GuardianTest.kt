package com.fenlarel.byeolil

import android.Manifest
import android.app.NotificationManager
import android.hardware.Sensor
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.widget.Button
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.HealthEvent
import com.fenlarel.byeolil.engine.fall
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardianTest {

    private val watch = Watch(Sensor.TYPE_ACCELEROMETER)
    private val looper = shadowOf(Looper.getMainLooper())

    @After fun stop() = watch.close()

    private fun later(millis: Long) = looper.idleFor(Duration.ofMillis(millis))

    private fun vibrating() = shadowOf(watch.app.getSystemService(Vibrator::class.java)).isVibrating

    /** AlertActivity up over an alert from Health Services. */
    private fun alert(): AlertActivity {
        watch.service
        Guardian.suspect(Guardian.Cause.DEVICE_FALL)
        return Robolectric.buildActivity(AlertActivity::class.java).setup().get().also { looper.idle() }
    }

    private fun AlertActivity.button(text: String) = window.decorView.find<Button>(text)

    @Test fun aFallFromMotionAsksThroughTheAlert() {
        val start = 1_000_000_000L
        for (s in fall()) {
            watch.send(Sensor.TYPE_ACCELEROMETER, s.x.toFloat(), s.y.toFloat(), s.z.toFloat(),
                nanos = (start + s.tMillis) * 1_000_000)
        }
        looper.idle()
        assertEquals(Guardian.Cause.FALL, (Guardian.state as Guardian.State.Asking).cause)
        val notice = shadowOf(watch.app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(AlertActivity::class.java.name,
            shadowOf(notice.fullScreenIntent).savedIntent.component?.className)
    }

    @Test fun aFallFromTheWatchAsks() {
        watch.service
        Robolectric.buildService(FallEventService::class.java).create().get()
            .onHealthEventReceived(HealthEvent(HealthEvent.Type.FALL_DETECTED))
        looper.idle()
        assertEquals(Guardian.Cause.DEVICE_FALL, (Guardian.state as Guardian.State.Asking).cause)
    }

    @Test fun theWatchFallsAreAskedForOnlyWithActivityRecognition() {
        val client = HealthServices.getClient(watch.app).passiveMonitoringClient
        client.clearPassiveListenerServiceAsync()
        shadowOf(watch.app as android.app.Application).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        DeviceFall.register(watch.app)
        assertNull(client.service)
        shadowOf(watch.app as android.app.Application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        DeviceFall.register(watch.app)
        assertEquals(FallEventService::class.java, client.service)
        assertEquals(setOf(HealthEvent.Type.FALL_DETECTED), client.config?.healthEventTypes)
    }

    @Test fun okEndsTheAlert() {
        val activity = alert()
        activity.button("괜찮아요").performClick()
        looper.idle()
        assertEquals(Guardian.State.Idle, Guardian.state)
        assertTrue(activity.isFinishing)
    }

    @Test fun helpRaisesTheAlarmAndTellsTheFamily() {
        val activity = alert()
        activity.button("도와주세요").performClick()
        watch.settle()
        assertTrue(Guardian.state is Guardian.State.Alarm)
        assertTrue(vibrating())
        assertEquals("DEVICE_FALL", watch.collector.sent("alarm").single().getJSONObject("value").getString("cause"))
    }

    @Test fun theDeadlineRaisesTheAlarm() {
        alert()
        later(29_000)
        assertTrue(Guardian.state is Guardian.State.Asking)
        later(1_000)
        assertTrue(Guardian.state is Guardian.State.Alarm)
    }

    @Test fun onlyATwoSecondHoldSilencesTheAlarm() {
        val activity = alert()
        Guardian.help()
        looper.idle()
        val button = activity.button("2초 눌러 끄기")
        fun hold(millis: Long) {
            val now = SystemClock.uptimeMillis()
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            later(millis)
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 1f, 1f, 0))
        }
        hold(1_500)
        assertTrue(Guardian.state is Guardian.State.Alarm)
        hold(2_000)
        assertEquals(Guardian.State.Idle, Guardian.state)
        assertFalse(vibrating())
    }

    @Test fun aSecondSuspicionWhileAskingChangesNothing() {
        watch.service
        Guardian.suspect(Guardian.Cause.FALL, mapOf("impactG" to 5.0))
        val asking = Guardian.state
        later(1_000)
        Guardian.suspect(Guardian.Cause.DEVICE_FALL)
        assertEquals(asking, Guardian.state)
    }

    @Test fun stoppingWithMotionOnLeavesALineInTheGuardLog() {
        watch.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        watch.close()
        val log = File(watch.app.filesDir, "guard.log")
        val until = System.currentTimeMillis() + 5_000
        while (!(log.exists() && log.readText().contains("멈춤으로 닫음")) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
        }
        assertTrue(log.readText().contains("멈춤으로 닫음"))
    }
}

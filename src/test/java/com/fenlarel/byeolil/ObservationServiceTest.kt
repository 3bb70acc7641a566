package com.fenlarel.byeolil

import android.content.Context
import android.hardware.Sensor
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.fenlarel.byeolil.engine.G
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObservationServiceTest {

    private val watch = Watch(
        Sensor.TYPE_HEART_RATE, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT,
        Sensor.TYPE_ACCELEROMETER)

    @After fun stop() = watch.close()

    private fun locate(accurate: Boolean) = shadowOf(watch.app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5; longitude = 127.0; time = System.currentTimeMillis()
            if (accurate) accuracy = 8f
        })

    @Test fun readingsAreQueuedAndSentWithTheToken() {
        Settings.Global.putInt(watch.app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        shadowOf(watch.app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        watch.flush()
        watch.send(Sensor.TYPE_HEART_RATE, 72f)
        watch.send(Sensor.TYPE_STEP_COUNTER, 1234f)
        locate(accurate = true)
        shadowOf(Looper.getMainLooper()).idle()
        watch.send(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 1f)
        watch.settle()

        val (auth, batch) = watch.collector.posts.single()
        assertEquals("Bearer ${Watch.TOKEN}", auth)
        val kinds = batch.associateBy { it.getString("kind") }
        assertEquals(72, kinds.getValue("heart").getInt("value"))
        assertEquals("7", kinds.getValue("steps").getString("boot"))
        assertEquals(1234L, kinds.getValue("steps").getLong("value"))
        assertEquals(true, kinds.getValue("worn").getBoolean("value"))
        assertEquals(37.5, kinds.getValue("position").getJSONObject("value").getDouble("lat"), 0.0)
        assertEquals(80, kinds.getValue("battery").getInt("value"))

        // A 200 deleted them and noted lastSentAt.
        val store = watch.app.getSharedPreferences("collector", Context.MODE_PRIVATE)
        assertNotEquals(0L, store.getLong("lastSentAt", 0))
        watch.flush()
        assertEquals(1, watch.collector.sent("heart").size)
    }

    @Test fun anUnansweredBatchIsSentAgainUnderTheSameIds() {
        val store = watch.app.getSharedPreferences("collector", Context.MODE_PRIVATE)
        watch.collector.status = 500
        watch.send(Sensor.TYPE_HEART_RATE, 72f)
        watch.flush()
        assertEquals(0L, store.getLong("lastSentAt", 0))
        watch.collector.status = 200
        watch.flush()
        val ids = watch.collector.sent("heart").map { it.getString("id") }
        assertTrue(ids.size >= 2)
        assertEquals(1, ids.toSet().size)
    }

    @Test fun implausibleOrTooFrequentReadingsAreNotQueued() {
        watch.send(Sensor.TYPE_HEART_RATE, 25f)
        watch.send(Sensor.TYPE_HEART_RATE, 250f)
        watch.send(Sensor.TYPE_HEART_RATE, 64f)
        watch.send(Sensor.TYPE_HEART_RATE, 90f)
        locate(accurate = false)
        shadowOf(Looper.getMainLooper()).idle()
        watch.flush()
        assertEquals(listOf(64), watch.collector.sent("heart").map { it.getInt("value") })
        assertTrue(watch.collector.sent("position").isEmpty())
    }

    @Test fun halfAnHourWithoutMotionIsRecordedAsStill() {
        val start = 1_000_000_000L
        for (t in 0..30 * 60_000L step 100) {
            watch.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, G.toFloat(), nanos = (start + t) * 1_000_000)
        }
        watch.flush()
        assertEquals(listOf(30), watch.collector.sent("still").map { it.getInt("value") })
    }

    @Test fun aLegacyLocalAddressMovesToTheLiveOneOnceAndKeepsItsQueue() {
        val old = "http://127.0.0.1:3039"
        val store = watch.app.getSharedPreferences("collector", Context.MODE_PRIVATE)
        store.edit().putString("address", old).commit()
        ServerEndpoint.migrate(watch.app)
        assertEquals(ServerEndpoint.LIVE, store.getString("address", null))
        assertEquals(old, ServerEndpoint.queueAddress(store, ServerEndpoint.LIVE))

        store.edit().putString("address", old).commit()
        ServerEndpoint.migrate(watch.app)
        assertEquals(old, store.getString("address", null))
    }
}

package com.fenlarel.byeolil

import android.Manifest
import android.content.Context
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** A local HTTP server in the collector's place: it keeps each POST and answers [status]. */
class Collector : AutoCloseable {
    val posts = CopyOnWriteArrayList<Pair<String?, List<JSONObject>>>()
    @Volatile var status = 200
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/api/observations") { exchange ->
            val batch = JSONArray(exchange.requestBody.reader().readText())
            posts += exchange.requestHeaders.getFirst("Authorization") to
                List(batch.length()) { batch.getJSONObject(it) }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    val address = "http://localhost:${server.address.port}"

    fun sent(kind: String) = posts.flatMap { it.second }.filter { it.getString("kind") == kind }

    override fun close() = server.stop(0)
}

/** The watch: ObservationService started with its permissions, its sensors and a local collector. */
class Watch(vararg sensorTypes: Int) : AutoCloseable {
    val app: Context = RuntimeEnvironment.getApplication()
    val sensorShadow = shadowOf(app.getSystemService(SensorManager::class.java))
    val sensors = sensorTypes.associateWith { type ->
        ShadowSensor.newInstance(type).also { sensorShadow.addSensor(it) }
    }
    val collector = Collector()
    private val controller = Robolectric.buildService(ObservationService::class.java)

    private val started = lazy {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            MainActivity.heartPermission(), Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.getSharedPreferences("collector", Context.MODE_PRIVATE).edit()
            .putString("address", collector.address).putString("token", TOKEN).commit()
        controller.create().get()
    }
    val service: ObservationService by started

    fun send(type: Int, vararg values: Float, nanos: Long = SystemClock.elapsedRealtimeNanos()) {
        service
        val sensor = sensors.getValue(type)
        sensorShadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setValues(values).setTimestamp(nanos)
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor)
    }

    /** Lets the service's worker run what is queued, including what that queues, then the main looper. */
    fun settle() {
        val worker = ObservationService::class.java.getDeclaredField("worker")
            .apply { isAccessible = true }.get(service) as ExecutorService
        repeat(2) { worker.submit {}.get() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun flush() {
        service.flushSoon()
        settle()
    }

    private var closed = false

    /** Stops the service, as Stop does, and the collector; once. */
    override fun close() {
        if (closed) return
        closed = true
        if (started.isInitialized()) controller.destroy()
        collector.close()
    }

    companion object {
        const val TOKEN = "device-token"
    }
}

/** The first view of type [T] whose text or hint holds [text]. */
inline fun <reified T : TextView> View.find(text: String): T = views().filterIsInstance<T>()
    .first { it.text.contains(text) || it.hint?.contains(text) == true }

fun View.views(): Sequence<View> = sequenceOf(this) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).views() } }
        ?: emptySequence())

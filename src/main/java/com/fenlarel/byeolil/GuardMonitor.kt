package com.fenlarel.byeolil

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.fenlarel.byeolil.engine.AccelSample
import com.fenlarel.byeolil.engine.DetectionConfig
import com.fenlarel.byeolil.engine.FallDetected
import com.fenlarel.byeolil.engine.MotionEngine
import com.fenlarel.byeolil.engine.NoMotionDetected
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Guardian's sensors: feeds the accelerometer and the off-body detector into `MotionEngine`,
 * hands falls to `Guardian` and records long stillness in the observation history.
 *
 * While the accelerometer is registered a time-limited partial wake lock is kept and renewed,
 * and every window of accelerometer delivery is summarised in `guard.log`.
 */
class GuardMonitor(private val service: ObservationService) : SensorEventListener {

    private val sensors = service.getSystemService(SensorManager::class.java)
    private val engine = MotionEngine(DetectionConfig(noMotionMillis = STILL_NOTE_MILLIS))
    private val main = Handler(Looper.getMainLooper())

    // Sensor events and wake-lock renewal run on their own thread.
    private var thread: HandlerThread? = null
    @Volatile private var handler: Handler? = null
    /**
     * Not reference counted, so each renewal only extends the timeout and a single release frees
     * the lock however often it was acquired.
     */
    private val awakeLock: PowerManager.WakeLock? =
        service.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "byeolil:guard")
            ?.apply { setReferenceCounted(false) }

    // `keepAwake` decides whether `renew` keeps re-acquiring the lock; `awakeGate` guards it
    // against callers on other threads.
    private val awakeGate = Object()
    private var keepAwake = false

    private var accel: Sensor? = null

    // Diagnose the sensor — only `onAccel()` judges falls.
    private var windowStart = 0L
    private var windowUptime = 0L
    private var lastAccelAt = 0L
    private var lostMillis = 0L

    fun start(): Boolean {
        val manager = sensors ?: return false
        val t = HandlerThread("byeolil-guard").also { it.start() }
        thread = t
        val worker = Handler(t.looper).also { handler = it }

        // Wake-up accelerometer first, the plain one otherwise.
        accel = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true)
            ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Off-body is independent of motion — registered once, so a pause can't knock it out.
        val accelOn = motionOn()
        manager.getDefaultSensor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT)
            ?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, worker) }
        // Only the accelerometer result is reported. Off-body may be absent.
        return accelOn
    }

    fun stop() {
        motionOff("멈춤으로 닫음")
        // Also removes the off-body listener.
        sensors?.unregisterListener(this)
        // Runs after the `closeWindow` post, which `quitSafely` still delivers.
        thread?.quitSafely()
        thread = null
    }

    /** Stops the accelerometer and releases the wake lock; off-body detection stays registered. */
    fun pauseMotion() = motionOff("쉼으로 닫음")

    /** Re-registers the accelerometer. Returns whether that worked, so a missing or refused
     *  sensor isn't reported as protection that isn't there.     */
    fun resumeMotion(): Boolean = motionOn()

    private fun motionOn(): Boolean {
        // False before `start` or when no accelerometer exists.
        val accel = accel ?: return false
        val worker = handler ?: return false
        // 20 ms sampling, batched up to 1 s.
        val started = sensors?.registerListener(
            this, accel, SAMPLING_US, MAX_LATENCY_US, worker) == true
        if (started) holdAwake(true)
        return started
    }

    private fun motionOff(why: String) {
        holdAwake(false)
        accel?.let { sensors?.unregisterListener(this, it) }
        // Posted so the window fields are only touched on the worker thread. Resetting
        // `lastAccelAt` keeps the paused time from counting as lost.
        handler?.post { closeWindow(why) }
    }

    private fun holdAwake(on: Boolean) {
        synchronized(awakeGate) {
            keepAwake = on
            // Drops any pending renewal, so repeated calls never start a second chain.
            handler?.removeCallbacks(renew)
            if (on) {
                // If renewal stops, the lock still lapses within 10 minutes.
                awakeLock?.acquire(WAKE_LIMIT_MILLIS)
                handler?.postDelayed(renew, WAKE_RENEW_MILLIS)
            } else {
                awakeLock?.takeIf { it.isHeld }?.release()
            }
        }
    }

    /** Re-acquires the time-limited wake lock every `WAKE_RENEW_MILLIS` for as long as
     *  `keepAwake` holds. */
    private val renew = object : Runnable {
        override fun run() {
            synchronized(awakeGate) {
                // Checked under the lock, so a renewal already queued can't re-acquire after
                // `holdAwake(false)` released it.
                if (!keepAwake) return
                awakeLock?.acquire(WAKE_LIMIT_MILLIS)
                handler?.postDelayed(this, WAKE_RENEW_MILLIS)
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Event timestamps are nanoseconds. `toWall` treats these millis as sharing
        // `elapsedRealtime`'s time base.
        val millis = event.timestamp / 1_000_000
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) diagnose(millis)
        val found = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> engine.onAccel(
                AccelSample(millis, event.values[0].toDouble(), event.values[1].toDouble(),
                    event.values[2].toDouble()))
            Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT ->
                engine.onOffBody(millis, event.values[0] >= 1f)
            else -> emptyList()
        }
        for (detection in found) when (detection) {
            is FallDetected -> {
                // Peak g is rounded to one decimal: 2.347 → 23.47 → 23 → 2.3.
                val form = mapOf(
                    "impactG" to (detection.peakG * 10).roundToInt() / 10.0,
                    "freeFall" to detection.freeFall,
                    "stillSeconds" to detection.stillSeconds,
                )
                // Runs on the worker thread, so `Guardian` is reached only through the main
                // looper.
                main.post { Guardian.suspect(Guardian.Cause.FALL, form) }
            }
            is NoMotionDetected -> {
                // Clamped to 1..1440, so a short stretch still records one minute. Example:
                // 1_800_000 ms still gives 30.
                val minutes = ((detection.atMillis - detection.sinceMillis) / 60_000)
                    .toInt().coerceIn(1, 24 * 60)
                service.record("still", minutes, toWall(detection.sinceMillis))
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    // --- self-diagnostics ---------------------------------------------------

    private fun diagnose(eventMillis: Long) {
        val now = SystemClock.elapsedRealtime()
        // A window opens at the first accelerometer event after a reset, not at `start`.
        if (windowStart == 0L) {
            windowStart = now
            windowUptime = SystemClock.uptimeMillis()
        }
        // A gap of at least 200 ms (ten 20 ms samples) counts as lost in full. Events at 1000 and
        // 1500 add 500.
        if (lastAccelAt != 0L && eventMillis - lastAccelAt >= GAP_MILLIS) {
            lostMillis += eventMillis - lastAccelAt
        }
        lastAccelAt = eventMillis
        if (now - windowStart >= DIAGNOSE_MILLIS) closeWindow(null)
    }

    /**
     * Logs how much accelerometer time went missing in the current window and how much of it
     * the CPU was awake, then starts a new window.
     */
    private fun closeWindow(why: String?) {
        if (windowStart != 0L) {
            val now = SystemClock.elapsedRealtime()
            // At least 1 avoids dividing by zero. Example: 3 min awake of 10 gives 30%.
            val spannedMillis = (now - windowStart).coerceAtLeast(1)
            // uptimeMillis stops in deep sleep, elapsedRealtime doesn't —
            // the ratio is the share of time the CPU was awake.
            val awakePercent = (SystemClock.uptimeMillis() - windowUptime) * 100 / spannedMillis
            // Why it stopped goes on the line.
            val suffix = why?.let { " · $it" } ?: ""
            val line = "가속도 빈틈 ${lostMillis / 1000}초 / ${spannedMillis / 1000}초 · CPU 깨어 있음 $awakePercent%$suffix"
            Log.i("Byeolil", line)
            keep(line)
        }
        windowStart = 0L
        lastAccelAt = 0L
        lostMillis = 0L
    }

    /** Appends a timestamped line to `guard.log`, moving it to `guard.log.1` once past `LOG_LIMIT_BYTES`. */
    private fun keep(line: String) {
        try {
            val file = File(service.filesDir, "guard.log")
            // The size is checked before appending, so the file can pass the limit by one line.
            if (file.length() > LOG_LIMIT_BYTES) {
                file.renameTo(File(service.filesDir, "guard.log.1"))
            }
            val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(Date())
            file.appendText("$stamp $line\n")
        } catch (e: IOException) {
            Log.w("Byeolil", "진단 줄을 남기지 못함")
        }
    }

    /**
     * Subtracts the event's age from the current wall time. Example: elapsedRealtime 5_000_000 and
     * sinceMillis 3_200_000 give now minus 30 minutes.
     */
    private fun toWall(sensorMillis: Long): Long =
        System.currentTimeMillis() - (SystemClock.elapsedRealtime() - sensorMillis)

    private companion object {
        /** Sampling interval in microseconds (20 ms = 50 Hz). */
        const val SAMPLING_US = 20_000

        /** Max batching latency (1 s). */
        const val MAX_LATENCY_US = 1_000_000

        /** Accel gap counted as lost delivery. */
        const val GAP_MILLIS = 200L

        const val DIAGNOSE_MILLIS = 10 * 60_000L

        const val STILL_NOTE_MILLIS = 30 * 60_000L

        /** Time limit of each wake-lock acquire. */
        const val WAKE_LIMIT_MILLIS = 10 * 60_000L

        /** Renew interval, shorter than the wake-lock time limit. */
        const val WAKE_RENEW_MILLIS = 60_000L
        const val LOG_LIMIT_BYTES = 256 * 1024L
    }
}

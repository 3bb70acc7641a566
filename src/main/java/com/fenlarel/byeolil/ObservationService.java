/*
 * Runs as a foreground service that samples heart rate, step count, wrist-off state, location and
 * battery, wraps each reading as a JSON observation and queues it in a per-server SQLite table. It
 * then posts that table to the server in batches from one worker thread. Callbacks call record,
 * which hands the insert to the worker; flush runs on the same worker every 10 seconds and deletes
 * rows only after an HTTP 200. Wrist-off events drive OffWristRest, whose PAUSE and RESUME actions
 * switch heart rate, location and guard motion off and on. The stopped flag, set in onDestroy,
 * makes later record, flush and fix calls return early.
 */
package com.fenlarel.byeolil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObservationService extends Service implements SensorEventListener, LocationListener {
    private static final String TAG = "Byeolil";

    /** 서비스가 지금 기록 중인지. */
    static volatile boolean recording = false;

    private SensorManager sensors;
    private LocationManager locations;
    /**
     * A single thread, so queue inserts, the batch read and delete in flush, and the final close
     * run one after another and never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private SQLiteDatabase queue;
    /**
     * boot holds the device boot count as text; it is attached to step records because the step
     * counter counts from the last reboot.
     */
    private String endpoint, deviceToken, boot;
    private volatile boolean stopped;
    /**
     * Holds the elapsedRealtime of the last accepted reading for each sensor type; a missing entry
     * counts as -60000 so the first reading always passes the 30 s throttle.
     */
    private final Map<Integer, Long> lastReading = new HashMap<>();
    // 손목에서 풀려 있는 동안은 위치·심박·가속도를 쉰다.
    private final OffWristRest rest = new OffWristRest(60000L);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted only on the main handler, so onWorn and onDestroy can cancel it with removeCallbacks.
     */
    private final Runnable restTick = this::checkRest;
    private GuardMonitor guard;

    /** The permissions that recording needs in the foreground; Start asks for these. */
    static String[] foregroundPermissions() {
        return new String[] {
            MainActivity.heartPermission(), "android.permission.ACTIVITY_RECOGNITION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
        };
    }

    /**
     * Returns false at the first permission not granted, so all four must be held for true.
     */
    static boolean foregroundReady(Context context) {
        for (String permission : foregroundPermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** 백그라운드에서 심박을 읽는 권한. 필요 없는 버전이면 null. */
    static String backgroundHealthPermission() {
        // SDK 36 and above use the health-data permission, 33 to 35 use the body-sensors one, and
        // below 33 null means no separate background permission is checked.
        if (Build.VERSION.SDK_INT >= 36) {
            return "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return "android.permission.BODY_SENSORS_BACKGROUND";
        }
        return null;
    }

    static boolean backgroundReady(Context context) {
        String health = backgroundHealthPermission();
        // Both conditions must hold: the heart permission (when this version has one) and
        // background location.
        return (health == null || context.checkSelfPermission(health) == PackageManager.PERMISSION_GRANTED)
            && context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("observations", "가족 관측", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "observations")
            .setContentTitle("바이유 · 관측 중")
            .setContentText("위치·심박·활동을 기록하고 있습니다.")
            .setSmallIcon(R.drawable.byyou_notification)
            .build();
        // Location is always declared; the health type is added only from SDK 34.
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        if (Build.VERSION.SDK_INT >= 34) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
        }
        startForeground(1, notification, types);

        SharedPreferences settings = getSharedPreferences("collector", MODE_PRIVATE);
        // migrate runs before the address is read, so a legacy local address saved here is already
        // replaced by LIVE.
        ServerEndpoint.migrate(this);
        endpoint = settings.getString("address", ServerEndpoint.LIVE);
        deviceToken = settings.getString("token", "");
        // The file name comes from queueAddress, so migrated settings keep hashing the old address
        // and rows queued before migration are still found and sent.
        queue = openOrCreateDatabase(
            queueName(ServerEndpoint.queueAddress(settings, endpoint), deviceToken), MODE_PRIVATE, null);
        // id is the primary key, so inserting the same id twice makes insertOrThrow fail.
        queue.execSQL("CREATE TABLE IF NOT EXISTS pending (id TEXT PRIMARY KEY, body TEXT NOT NULL)");
        // Falls back to 0 when the boot count setting is missing.
        boot = String.valueOf(Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0));

        sensors = getSystemService(SensorManager.class);
        locations = getSystemService(LocationManager.class);
        // Each sensor is registered only if the device has it; a missing one is skipped silently.
        for (int kind : new int[] {
            Sensor.TYPE_HEART_RATE, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT
        }) {
            Sensor sensor = sensors.getDefaultSensor(kind);
            if (sensor != null) {
                sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // If neither location route can start, the service stops before recording becomes true and
        // before any flush, guard or fall hook is set up.
        if (!startLocation()) {
            // 위치를 받을 수 없으면 서비스를 멈춘다.
            stopSelf();
            return;
        }
        recording = true;

        // First flush after 1 s; fixed delay means the next one starts 10 s after the previous
        // finishes, so a slow request never stacks flushes.
        worker.scheduleWithFixedDelay(this::flush, 1, 10, TimeUnit.SECONDS);
        Guardian.INSTANCE.attach(this);
        guard = new GuardMonitor(this);
        guard.start();
        DeviceFall.INSTANCE.register(this);
    }

    /** 주소와 토큰마다 따로 대기열 파일을 둔다. */
    private static String queueName(String address, String token) {
        try {
            byte[] source = (address + ":" + token).getBytes(StandardCharsets.UTF_8);
            String digest = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(source),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return "pending-" + digest + ".db";
        } catch (NoSuchAlgorithmException defect) {
            throw new IllegalStateException(defect);
        }
    }

    void record(String kind, Object value, long at) {
        if (stopped) {
            return;
        }
        try {
            // The JSON and its random id are built on the calling thread; only the database insert
            // moves to the worker.
            JSONObject observation = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("at", at)
                .put("kind", kind)
                .put("value", value);
            if (kind.equals("steps")) {
                observation.put("boot", boot);
            }
            worker.execute(() -> {
                ContentValues row = new ContentValues();
                row.put("id", observation.optString("id"));
                row.put("body", observation.toString());
                queue.insertOrThrow("pending", null, row);
            });
        } catch (JSONException defect) {
            throw new IllegalArgumentException(defect);
        }
    }

    @Override public void onSensorChanged(SensorEvent event) {
        int kind = event.sensor.getType();
        long now = SystemClock.elapsedRealtime();
        // Every sensor except off-body is throttled to one accepted reading per 30 s: with heart
        // accepted at 100000 ms, a reading at 120000 is dropped and one at 130000 is kept.
        if (kind != Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT
                && now - lastReading.getOrDefault(kind, -60000L) < 30000) {
            return;
        }
        // event.timestamp is in elapsedRealtimeNanos time, so the reading's age is converted to ms
        // and subtracted from the wall clock; a reading 2.5 s old gets at = now − 2500.
        long at = System.currentTimeMillis()
            - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000;
        if (kind == Sensor.TYPE_HEART_RATE) {
            // Heart rate is kept only at accuracy LOW or better and within 30 to 220 bpm; a
            // rejected reading returns before lastReading is updated, so the next one is not
            // throttled.
            if (event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_LOW
                    && event.values[0] >= 30 && event.values[0] <= 220) {
                record("heart", Math.round(event.values[0]), at);
            } else {
                return;
            }
        } else if (kind == Sensor.TYPE_STEP_COUNTER) {
            record("steps", (long) event.values[0], at);
        } else if (kind == Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT) {
            // A value above 0 means the device is on the wrist.
            boolean wornNow = event.values[0] > 0;
            record("worn", wornNow, at);
            onWorn(wornNow);
        }
        lastReading.put(kind, now);
    }

    private boolean startLocation() {
        try {
            // On SDK 31+ with a fused provider, it asks for high-accuracy fixes every 30 s on the
            // main executor; otherwise GPS every 30 s with no minimum distance.
            if (Build.VERSION.SDK_INT >= 31 && locations.hasProvider(LocationManager.FUSED_PROVIDER)) {
                LocationRequest sampling = new LocationRequest.Builder(30_000L)
                    .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                    .build();
                locations.requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER, sampling, getMainExecutor(), this);
            } else {
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000, 0, this);
            }
            return true;
        } catch (SecurityException | IllegalArgumentException defect) {
            return false;
        }
    }

    /** 경보 때 GPS로 새 좌표를 한 번 잡는다. 2분 안에 못 잡으면 그만둔다. */
    void urgentFix() {
        if (stopped) {
            return;
        }
        try {
            CancellationSignal cancel = new CancellationSignal();
            // The fix comes back on the main executor and goes through onLocationChanged, so it is
            // queued like any other position; null or post-stop fixes are ignored.
            locations.getCurrentLocation(LocationManager.GPS_PROVIDER, cancel,
                getMainExecutor(), fix -> { if (fix != null && !stopped) onLocationChanged(fix); });
            // Posted on the main handler, so onDestroy's removeCallbacksAndMessages also drops
            // this pending cancel.
            main.postDelayed(cancel::cancel, 120_000);
        } catch (SecurityException | IllegalArgumentException defect) {
            Log.w(TAG, "경보 위치를 잴 수 없음");
        }
    }

    /** 착용 상태가 바뀔 때마다 부른다. */
    private void onWorn(boolean wornNow) {
        // The queue is sent first, under a wake lock, so the wear change reaches the server
        // promptly.
        flushAwake();
        // Any earlier rest check is removed and a new one is scheduled from dueAt, so at most one
        // is pending.
        main.removeCallbacks(restTick);
        long at = SystemClock.elapsedRealtime();
        if (rest.worn(wornNow, at) == OffWristRest.Action.RESUME) {
            resume();
        }
        Long due = rest.dueAt();
        if (due != null) {
            // A due time already passed gives a delay of 0, so the check runs right away.
            main.postDelayed(restTick, Math.max(0, due - at));
        }
    }

    private void checkRest() {
        if (stopped) {
            return;
        }
        if (rest.tick(SystemClock.elapsedRealtime()) == OffWristRest.Action.PAUSE) {
            pause();
        }
    }

    private void flushAwake() {
        if (stopped) {
            return;
        }
        // A partial wake lock with a 15 s timeout keeps the CPU up until the worker's flush
        // finishes; the finally releases it early, and the timeout bounds it if flush hangs.
        PowerManager power = getSystemService(PowerManager.class);
        PowerManager.WakeLock hold = power == null
            ? null : power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "byeolil:worn");
        if (hold != null) {
            hold.acquire(15_000);
        }
        worker.execute(() -> {
            try {
                flush();
            } finally {
                if (hold != null && hold.isHeld()) {
                    hold.release();
                }
            }
        });
    }

    private void pause() {
        // Only the heart sensor is unregistered; step and off-body keep running so putting the
        // device back on can still be detected.
        Sensor heart = sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        if (heart != null) {
            sensors.unregisterListener(this, heart);
        }
        locations.removeUpdates(this);
        if (guard != null) {
            guard.pauseMotion();
        }
        Log.i(TAG, "손목에서 빼 둠 — 위치 · 심박 · 가속도 쉼");
    }

    private void resume() {
        Sensor heart = sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        if (heart != null) {
            sensors.registerListener(this, heart, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (!startLocation()) {
            Log.w(TAG, "다시 찼지만 위치를 켜지 못함");
        }
        if (guard != null) {
            guard.resumeMotion();
        }
        Log.i(TAG, "다시 참 — 위치 · 심박 · 가속도 켬");
    }

    @Override public void onLocationChanged(Location fix) {
        // Fixes without an accuracy value are dropped; the recorded time is the fix's own time,
        // not the time it arrived.
        if (!fix.hasAccuracy()) {
            return;
        }
        try {
            record("position", new JSONObject()
                .put("lat", fix.getLatitude())
                .put("lon", fix.getLongitude())
                .put("accuracy", fix.getAccuracy()), fix.getTime());
        } catch (JSONException defect) {
            throw new IllegalArgumentException(defect);
        }
    }

    /** 부른 스레드가 네트워크를 기다리지 않도록 작업 스레드에서 보낸다. */
    void flushSoon() {
        if (!stopped) {
            worker.execute(this::flush);
        }
    }

    void flush() {
        if (stopped) {
            return;
        }
        // Each flush also posts a rest check, so pausing can happen even when no new off-body
        // event arrives.
        main.post(restTick);
        HttpURLConnection request = null;
        try {
            int percent = getSystemService(BatteryManager.class).getIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // The battery reading is queued through record, which adds a task behind this one on
            // the same worker, so it goes out in the next flush, not this batch.
            if (percent >= 0 && percent <= 100) {
                record("battery", percent, System.currentTimeMillis());
            }
            JSONArray batch = new JSONArray();
            ArrayList<String> sent = new ArrayList<>();
            // At most the 100 oldest rows, in insertion order, go in one request.
            try (Cursor waiting = queue.rawQuery(
                    "SELECT id, body FROM pending ORDER BY rowid LIMIT 100", null)) {
                while (waiting.moveToNext()) {
                    sent.add(waiting.getString(0));
                    batch.put(new JSONObject(waiting.getString(1)));
                }
            }
            // An empty queue returns before any connection is opened.
            if (sent.isEmpty()) {
                return;
            }
            request = (HttpURLConnection) new URL(endpoint + "/api/observations").openConnection();
            request.setConnectTimeout(10000);
            request.setReadTimeout(10000);
            request.setInstanceFollowRedirects(false);
            request.setRequestMethod("POST");
            request.setRequestProperty("Authorization", "Bearer " + deviceToken);
            request.setRequestProperty("Content-Type", "application/json");
            request.setDoOutput(true);
            try (OutputStream body = request.getOutputStream()) {
                body.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only an HTTP 200 deletes the sent ids; any other code, or an exception anywhere
            // above, leaves the rows queued to be sent again on a later flush.
            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Deleting in one transaction removes either the whole batch or none of it.
                queue.beginTransaction();
                try {
                    for (String id : sent) {
                        queue.delete("pending", "id=?", new String[] { id });
                    }
                    queue.setTransactionSuccessful();
                } finally {
                    queue.endTransaction();
                }
                if (!stopped) {
                    SharedPreferences settings =
                        getSharedPreferences("collector", MODE_PRIVATE);
                    // 그사이 토큰이 바뀌었으면 마지막 전송 시각을 남기지 않는다.
                    if (deviceToken.equals(settings.getString("token", ""))) {
                        settings.edit().putLong("lastSentAt", System.currentTimeMillis()).apply();
                    }
                }
            }
        } catch (Exception failure) {
            // Any failure is only logged; the rows stay in the table.
            Log.w(TAG, "관측 전송 대기");
        } finally {
            if (request != null) {
                request.disconnect();
            }
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // The main handler is cleared first so no rest check or fix cancel runs after teardown.
        recording = false;
        main.removeCallbacksAndMessages(null);
        if (guard != null) {
            guard.stop();
        }
        Guardian.INSTANCE.detach(this);
        DeviceFall.INSTANCE.clear(this);
        stopped = true;
        sensors.unregisterListener(this);
        locations.removeUpdates(this);
        // Closing goes through the worker, so inserts and a flush already queued finish before the
        // database closes; shutdown then lets those tasks run but accepts no new ones.
        worker.execute(queue::close);
        worker.shutdown();
        super.onDestroy();
    }
}

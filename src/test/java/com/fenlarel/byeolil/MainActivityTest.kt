package com.fenlarel.byeolil

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = app.getSharedPreferences("collector", Context.MODE_PRIVATE)
    private val foreground = arrayOf(
        MainActivity.heartPermission(), Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tap(text: String) = window.decorView.find<Button>(text).performClick()

    @Test fun startStartsRecordingAndStopStopsIt() {
        shadowOf(app).grantPermissions(*foreground, ObservationService.backgroundHealthPermission(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val screen = open()
        screen.tap("시작")
        assertEquals(ObservationService::class.java.name, shadowOf(app).peekNextStartedService().component?.className)
        assertNull(shadowOf(screen).lastRequestedPermission)
        screen.tap("멈춤")
        assertEquals(ObservationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun startAsksForeground_thenEachBackgroundPermissionAlone() {
        val screen = open()
        fun asked(): Array<String> = shadowOf(screen).lastRequestedPermission.requestedPermissions
        fun grant() {
            shadowOf(app).grantPermissions(*asked())
            screen.onRequestPermissionsResult(1, asked(), IntArray(asked().size) { PackageManager.PERMISSION_GRANTED })
        }
        screen.tap("시작")
        assertArrayEquals(foreground, asked())
        assertNull(shadowOf(app).nextStartedService)
        grant()
        assertEquals(ObservationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertArrayEquals(arrayOf(ObservationService.backgroundHealthPermission()), asked())
        grant()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked())
    }

    @Test fun onlyAnAllowedAddressIsSaved() {
        val screen = open()
        val address = screen.window.decorView.find<EditText>("수집 서버 주소")
        val token = screen.window.decorView.find<EditText>("기기 토큰")
        address.setText("http://localhost:8080")
        token.setText("abc")
        screen.tap("저장")
        assertEquals(ServerEndpoint.LIVE, store.getString("address", null))
        assertNull(store.getString("token", null))
        assertTrue(screen.window.decorView.find<TextView>("쓸 수 없는").isShown)

        address.setText(ServerEndpoint.LIVE)
        screen.tap("저장")
        assertEquals("abc", store.getString("token", null))
    }

    @Test fun theStatusShowsWhenObservationsWereLastSent() {
        val at = 1_765_000_000_000L
        store.edit().putLong("lastSentAt", at).commit()
        val shown = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA).format(Date(at))
        assertTrue(open().window.decorView.find<TextView>("마지막 전송").text.contains(shown))
    }
}

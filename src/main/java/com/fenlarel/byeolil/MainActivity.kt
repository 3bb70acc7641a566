/*
 * The start screen: whether recording runs and when observations were last sent, the collector
 * address and device token, and Start and Stop for ObservationService. Start asks for the
 * permissions that ObservationService.foregroundReady and then backgroundReady check; each
 * permission result goes on with the same steps once everything asked for was granted.
 */
package com.fenlarel.byeolil

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    private lateinit var store: SharedPreferences
    private lateinit var status: TextView
    private lateinit var address: EditText
    private lateinit var token: EditText

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        ServerEndpoint.migrate(this)
        store = getSharedPreferences("collector", MODE_PRIVATE)

        val root = screen()

        text(root, 20, CREAM, bold = true).text = "바이유"
        status = text(root, 13, MUTED, bold = false)
        address = field(root, "수집 서버 주소", store.getString("address", ServerEndpoint.LIVE))
        token = field(root, "기기 토큰", store.getString("token", ""))
        button(root, main = false).apply { text = "저장"; setOnClickListener { save() } }
        button(root, main = true).apply { text = "시작"; setOnClickListener { start() } }
        button(root, main = false).apply {
            text = "멈춤"
            setOnClickListener { stopService(Intent(this@MainActivity, ObservationService::class.java)) }
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        val sent = store.getLong("lastSentAt", 0L)
        status.text = (if (ObservationService.recording) "기록 중" else "기록 멈춤") + "\n" +
            if (sent == 0L) "아직 보낸 관측이 없어요"
            else "마지막 전송 " + SimpleDateFormat("MM-dd HH:mm", Locale.KOREA).format(Date(sent))
    }

    /** An address that ServerEndpoint.allowed refuses is not saved. */
    private fun save() {
        val next = address.text.toString().trim()
        if (!ServerEndpoint.allowed(next)) {
            status.text = "쓸 수 없는 주소예요"
            return
        }
        store.edit().putString("address", next).putString("token", token.text.toString().trim()).apply()
        render()
    }

    private fun start() {
        if (!ObservationService.foregroundReady(this)) {
            requestPermissions(ObservationService.foregroundPermissions(), ASK)
            return
        }
        startForegroundService(Intent(this, ObservationService::class.java))
        if (ObservationService.backgroundReady(this)) return
        // Android takes background location only on its own, after the foreground permissions.
        val next = listOfNotNull(
            ObservationService.backgroundHealthPermission(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ).first { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        requestPermissions(arrayOf(next), ASK)
    }

    override fun onRequestPermissionsResult(code: Int, asked: Array<String>, results: IntArray) {
        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) start()
    }

    private fun field(parent: LinearLayout, label: String, value: String?) =
        EditText(this).apply {
            hint = label; setText(value); isSingleLine = true; textSize = 13f
            setTextColor(CREAM); setHintTextColor(MUTED)
            typeface = resources.getFont(R.font.pretendard_gov_regular)
            parent.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }

    companion object {
        private const val ASK = 1

        /** The heart-rate runtime permission, split by version as backgroundHealthPermission is. */
        @JvmStatic
        fun heartPermission(): String =
            if (Build.VERSION.SDK_INT >= 36) "android.permission.health.READ_HEART_RATE"
            else Manifest.permission.BODY_SENSORS
    }
}

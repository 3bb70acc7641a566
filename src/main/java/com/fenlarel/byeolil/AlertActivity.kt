/*
 * Shows a full-screen alert over the lock screen that mirrors Guardian's state. While the activity
 * is resumed, it redraws in two ways: a 500 ms tick keeps the countdown current, and
 * Guardian.onChange posts a redraw on each change. onPause stops both. In the Asking state, render
 * shows the countdown and two buttons. In the Alarm state, it hides the first button and turns the
 * second into a hold-to-silence control. In the Idle state, it closes the activity.
 */
package com.fenlarel.byeolil

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.fenlarel.byeolil.Guardian.State

class AlertActivity : Activity() {

    /**
     * Main-looper handler that runs the tick, the posted redraws and the silence timer, so
     * removeCallbacks on it can cancel each of them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var title: TextView
    private lateinit var detail: TextView
    private lateinit var first: Button
    private lateinit var second: Button

    /**
     * Reposts itself every 500 ms so the remaining seconds keep counting down even when Guardian
     * reports no change.
     */
    private val tick = object : Runnable {
        override fun run() { render(); handler.postDelayed(this, 500) }
    }

    /**
     * Kept as one instance so that removeCallbacks in holdToSilence cancels exactly the pending
     * silence posted on touch-down.
     */
    private val silenceHold = Runnable { Guardian.silence() }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Lets the alert appear above the keyguard and wake the display, and the added flag keeps
        // the screen on while it is shown.
        setShowWhenLocked(true); setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = screen()

        title = text(root, 20, CREAM, bold = true)
        detail = text(root, 13, MUTED, bold = false).apply {
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat(); setColor(0xFF1C2630.toInt())
            }
        }
        first = button(root, main = true)
        second = button(root, main = false)

        first.setOnClickListener { Guardian.ok() }
        // This click only asks for help during the Asking state; during Alarm it does nothing, and
        // silencing is left to the touch listener.
        second.setOnClickListener { if (Guardian.state is State.Asking) Guardian.help() }
        // During an alarm the second button silences only after a 2-second hold.
        holdToSilence(second)
    }

    override fun onResume() {
        super.onResume()
        // The callback only posts to the handler, so render always runs on the main thread
        // whichever thread calls onChange.
        Guardian.onChange = { handler.post { render() } }
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        // Detaching here stops Guardian from posting redraws while the activity is paused.
        if (Guardian.onChange != null) Guardian.onChange = null
        super.onPause()
    }

    private fun render() {
        when (val s = Guardian.state) {
            // Returning to Idle closes the alert; onPause then removes the tick.
            State.Idle -> finish()
            is State.Asking -> {
                // Integer division truncates the remaining milliseconds, so 7,400 ms left shows 7.
                // A deadline already past gives a negative value, which is held at 0.
                val left = ((s.deadline - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)
                title.text = "괜찮으세요?"; title.setTextColor(CREAM)
                detail.text = "${s.cause.label}\n${left}초 뒤 가족에게 알려요"
                // Made visible again because the Alarm branch hides this button.
                first.visibility = View.VISIBLE
                first.text = "괜찮아요"; second.text = "도와주세요"
            }
            is State.Alarm -> {
                title.text = "도움 요청 중"; title.setTextColor(0xFFFFA8B3.toInt())
                detail.text = s.reason
                first.visibility = View.GONE
                second.text = "2초 눌러 끄기"
            }
        }
    }

    private fun holdToSilence(button: Button) {
        button.setOnTouchListener { _, event ->
            if (Guardian.state !is State.Alarm) return@setOnTouchListener false
            when (event.actionMasked) {
                // Silence fires only if the finger stays down for 2000 ms; a lift or cancel before
                // then removes the pending runnable.
                MotionEvent.ACTION_DOWN -> handler.postDelayed(silenceHold, 2000)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    handler.removeCallbacks(silenceHold)
            }
            // Returning false leaves the button's own press and click handling in place.
            false
        }
    }
}

/*
 * What AlertActivity and MainActivity build their screens from: the colours, dp, the scrolling
 * column, and the text and button views.
 */
package com.fenlarel.byeolil

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal const val NIGHT = 0xFF10151B.toInt()
internal const val CREAM = 0xFFF4F7FA.toInt()
internal const val MUTED = 0xFFABB6C2.toInt()
internal const val HIGHLIGHT = 0xFF8ED462.toInt()
internal const val PLUM = 0xFF44232B.toInt()

/**
 * Converts dp to pixels and rounds. For example, 22 dp at density 1.5 is 33 px, and 22 dp at
 * density 2.0 is 44 px.
 */
internal fun Activity.dp(value: Int) = Math.round(value * resources.displayMetrics.density)

/** Sets a night-coloured, scrolling screen as the content; its views go in the column returned. */
internal fun Activity.screen(): LinearLayout {
    val scroll = ScrollView(this).apply {
        setBackgroundColor(NIGHT); isFillViewport = true
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setPadding(dp(22), dp(16), dp(22), dp(28))
    }
    scroll.addView(root)
    setContentView(scroll)
    return root
}

internal fun Activity.text(parent: LinearLayout, sp: Int, color: Int, bold: Boolean) =
    TextView(this).apply {
        textSize = sp.toFloat(); includeFontPadding = false
        setTextColor(color); gravity = Gravity.CENTER
        typeface = resources.getFont(
            if (bold) R.font.pretendard_gov_semibold else R.font.pretendard_gov_regular
        )
        parent.addView(this, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(6) })
    }

internal fun Activity.button(parent: LinearLayout, main: Boolean) = Button(this).apply {
    textSize = 15f; isAllCaps = false
    typeface = resources.getFont(R.font.pretendard_gov_semibold)
    setTextColor(if (main) 0xFF20282C.toInt() else 0xFFFFC5CC.toInt())
    background = GradientDrawable().apply {
        cornerRadius = dp(14).toFloat()
        setColor(if (main) HIGHLIGHT else PLUM)
    }
    // Both the TextView and View minimum heights are set so the button is at least 48 dp tall.
    minHeight = dp(48); minimumHeight = dp(48)
    // Fixed 140 dp width.
    parent.addView(this, LinearLayout.LayoutParams(
        dp(140), LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
}

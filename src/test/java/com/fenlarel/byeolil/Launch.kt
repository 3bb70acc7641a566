package com.fenlarel.byeolil

import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here, where Robolectric is its host: launches MainActivity and prints what its
 * screen shows. Left out of the test run; `mvn -B test -Dtest=Launch` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (view in screen.window.decorView.views().filterIsInstance<TextView>()) {
            println(if (view is EditText) "[${view.hint}] ${view.text}" else view.text)
        }
    }
}

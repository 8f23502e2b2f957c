/*
 * View helpers for showing, hiding and debouncing clicks.
 */
package com.taptap.sdk.kit.internal.extensions

import android.os.SystemClock
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/** Clicks within intervalMillis of the last accepted one are dropped. */
fun View.setDebounceClickListener(intervalMillis: Long = 500L, onClick: (View) -> Unit) {
    // Starting at -interval lets the first click through. With 500 ms, clicks at 1000, 1300 and
    // 1600 run, drop and run.
    var lastClick = -intervalMillis
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= intervalMillis) {
            lastClick = now
            onClick(it)
        }
    }
}

/*
 * Puts a window into sticky immersive mode through its decor view's system UI flags.
 */
package com.taptap.sdk.components.androidx.immersive

import android.view.View
import android.view.Window

object ImmersiveUtils {
    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    @Suppress("DEPRECATION")
    fun applyImmersiveSettgings(window: Window) {
        // Assignment replaces any flags set earlier; the LAYOUT_ flags keep content laid out as if
        // the bars were hidden, so it doesn't shift when they appear.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

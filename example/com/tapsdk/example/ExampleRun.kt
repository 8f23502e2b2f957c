/*
 * Drives the example host in one Robolectric test and prints what each step left behind. The fake
 * media info is registered before the activity is built, because the player looks up its source
 * during setup. The surface callback and the looper are then driven by hand. Last, the test finds
 * the dialog's web view and releases every player.
 */
package com.tapsdk.example

import android.os.Looper
import android.widget.FrameLayout
import com.tapsdk.tapad.internal.runtime.VideoSurfaceView
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.leaderboard.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Runs the example host under Robolectric, which plays the device: it knows the video, gives the
 * player view its surface and runs the main looper.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // The media info gives a 15000 ms duration and a 200 ms preparation delay for the ad URL,
        // so this player can prepare at all.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(ExampleHostActivity.VIDEO_URL), ShadowMediaPlayer.MediaInfo(15_000, 200)
        )
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // Robolectric never creates a real surface, so the test calls surfaceCreated itself with
        // the view's holder.
        host.player.surfaceCallback.surfaceCreated((host.player.renderView as VideoSurfaceView).holder)
        // Runs the main-looper tasks due within 500 ms, which covers the 200 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("player 1 playing -> ${host.controller.players.get(1).playing}")

        // single() fails the test unless exactly one fragment was added.
        val dialog = host.fragmentManager.fragments.single()
        val container = dialog.view!!.findViewById<FrameLayout>(R.id.web_view_container)!!
        val webView = (container.getChildAt(0) as TapSDKWebViewProgress.ProgressWebViewContainer).webView
        println("leaderboard -> ${dialog.javaClass.simpleName} loading ${shadowOf(webView).lastLoadedUrl}")
        host.controller.releaseAll()
    }
}

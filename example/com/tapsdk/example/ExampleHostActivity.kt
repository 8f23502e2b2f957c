/*
 * Sets up the host side in onCreate, in a fixed order. The application context, the runtime JSON
 * and the sdk options are stored before initializeRuntime runs, because runtime code reads them
 * from those shared holders. A video player for key 1 is then made the content view and asked to
 * start. Last, the leaderboard dialog is shown over the activity.
 */
package com.tapsdk.example

import android.app.Activity
import android.os.Bundle
import com.tapsdk.tapad.internal.AppContextHolder
import com.tapsdk.tapad.internal.config.RemoteConfig
import com.tapsdk.tapad.internal.runtime.BundleController
import com.tapsdk.tapad.internal.runtime.DirichletRuntime
import com.tapsdk.tapad.internal.runtime.PreparedListener
import com.tapsdk.tapad.internal.runtime.VideoPlayerController
import com.tapsdk.tapad.internal.runtime.VideoView
import com.taptap.sdk.kit.TapSdkOptions
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments

/**
 * A host app's part: it hands over its context, the runtime config and the sdk options, starts
 * the runtime, plays a video ad and opens the leaderboard.
 */
class ExampleHostActivity : Activity() {
    lateinit var controller: VideoPlayerController
    lateinit var player: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first: CacheFiles and other runtime code read this holder, and with a null context
        // CacheFiles throws FileNotFoundException.
        AppContextHolder.context = applicationContext
        // Replaces whatever config is in memory, so a later RemoteConfig.apply saves this text
        // over any stored copy.
        RemoteConfig.current.runtimeJson = """{"enabled":true,"bundles_present":false}"""
        LeaderboardInitializeTask.init(TapSdkOptions("example-client"))

        val ready = BundleController.getInstance().initializeRuntime(this)
        println("initializeRuntime -> $ready, runtime handle 0x%x".format(DirichletRuntime.getInstance().handle))

        controller = VideoPlayerController(this)
        controller.preparedListener = PreparedListener { key ->
            println("player $key prepared -> ${controller.getDuration(key)} s")
        }
        // Key 1 names this player in every later controller call, as in start(1) here and
        // getDuration(key) in the prepared listener.
        player = controller.createPlayer(1, VIDEO_URL, false, false)
        setContentView(player)
        // This only asks the controller to start; the surface is not there yet, and ExampleRun
        // hands it over after setup.
        controller.start(1)
        println("createPlayer -> ${player.javaClass.simpleName} with ${player.renderView.javaClass.simpleName}; start requested")

        PlatformLeaderboardDialogFragment.show(this, LeaderboardDialogArguments("weekly", "friends"))
    }

    companion object {
        const val VIDEO_URL = "https://media.example/ad.mp4"
    }
}

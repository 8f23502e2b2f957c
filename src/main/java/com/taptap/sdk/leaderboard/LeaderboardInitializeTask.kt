/*
 * Stores the SDK options for the leaderboard. Reading sdkOptions before init throws, and calling
 * init again replaces them.
 */
package com.taptap.sdk.leaderboard

import com.taptap.sdk.kit.TapSdkOptions

/**
 * Holds the options of the host's init call; the leaderboard dialog reads them.
 */
object LeaderboardInitializeTask {
    lateinit var sdkOptions: TapSdkOptions
        private set

    fun init(options: TapSdkOptions) {
        sdkOptions = options
    }
}

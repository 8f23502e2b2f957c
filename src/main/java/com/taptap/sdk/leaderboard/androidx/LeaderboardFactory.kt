/*
 * ViewModel factory that passes SDK options into LeaderboardViewModel.
 */
package com.taptap.sdk.leaderboard.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taptap.sdk.kit.TapSdkOptions
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel

class LeaderboardFactory(private val sdkOptions: TapSdkOptions) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so a caller expecting any other ViewModel type gets a
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        LeaderboardViewModel(sdkOptions) as T
}

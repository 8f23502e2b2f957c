/*
 * ViewModel that turns leaderboard arguments into the page address and publishes it as UI state,
 * starting as Loading.
 */
package com.taptap.sdk.leaderboard.androidx.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.taptap.sdk.kit.TapSdkOptions
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LeaderboardViewModel(private val sdkOptions: TapSdkOptions) : ViewModel() {

    private val _webViewState = MutableStateFlow<UiState<String>>(UiState.Loading)
    val webViewState: StateFlow<UiState<String>> = _webViewState

    /**
     * Publishes the address of the leaderboard page for these arguments.
     */
    fun getLeaderboardUrl(leaderboardId: String, collection: String) {
        // The builder encodes each part: id lb1, collection public and client id abc give
        // <SITE_URL>leaderboard/lb1?collection=public&client_id=abc.
        val url = Uri.parse(TapTapLeaderboard.SITE_URL).buildUpon()
            .appendPath("leaderboard")
            .appendPath(leaderboardId)
            .appendQueryParameter("collection", collection)
            .appendQueryParameter("client_id", sdkOptions.clientId)
            .build()
        // StateFlow skips a value equal to the current one, so setting the same address twice
        // emits it once.
        _webViewState.value = UiState.Success(url.toString())
    }
}

/*
 * Contract for a leaderboard dialog that is shown over an Activity and later hidden.
 */
package com.taptap.sdk.leaderboard.ui

import android.app.Activity

interface ILeaderboardDialogFragment {
    fun show(activity: Activity)

    fun hide()
}

/*
 * Leaderboard entry points: the site address, the host's share callback and opening a user
 * profile.
 */
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object TapTapLeaderboard {
    const val SITE_URL = "https://www.leaderboard.example/"

    /** Told what became of an image the page asked to share. */
    interface ShareCallback {
        fun onShareSuccess(image: String)

        fun onShareFailed(message: String)
    }

    /**
     * Volatile, so a callback set on one thread is seen on the others.
     */
    @Volatile
    var shareCallback: ShareCallback? = null

    /** Opens the profile page of the user with this openId. */
    fun showTapUserProfile(activity: Activity, openId: String) {
        // appendPath encodes openId, so an id containing a slash stays one segment: "a/b" gives
        // user/a%2Fb.
        val uri = Uri.parse(SITE_URL).buildUpon().appendPath("user").appendPath(openId).build()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
        }
    }
}

/*
 * Bridge handler that passes an openId from the page to onOpenProfile.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/** {"openId": "..."}: the page opens a user's profile. */
class OpenUserProfileDialogHandler(
    name: String,
    activity: Activity,
    private val onOpenProfile: (String) -> Unit
) : JSBridgeHandler(name, activity) {
    override fun handle(data: String?, respond: (String) -> Unit) {
        val openId = data(data).optString("openId")
        // optString gives "" for a missing key, so absent or unreadable data is refused with a
        // failure answer.
        if (openId.isEmpty()) {
            respond(result(false, "openId missing"))
            return
        }
        onOpenProfile(openId)
        respond(result(true))
    }
}

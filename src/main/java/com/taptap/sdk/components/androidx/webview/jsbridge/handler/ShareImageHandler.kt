/*
 * Bridge handler that forwards the page's image string, undecoded, to the host's callbacks.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/** {"image": "..."}: the image goes to onSuccess; a call without one goes to onFailure. */
class ShareImageHandler(
    name: String,
    activity: Activity,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (String) -> Unit
) : JSBridgeHandler(name, activity) {
    override fun handle(data: String?, respond: (String) -> Unit) {
        val image = data(data).optString("image")
        // optString gives "" for a missing key or unreadable data; the failure goes to both
        // onFailure and the page.
        if (image.isEmpty()) {
            onFailure("image missing")
            respond(result(false, "image missing"))
            return
        }
        onSuccess(image)
        respond(result(true))
    }
}

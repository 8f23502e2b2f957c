/*
 * Bridge handler that forwards the page's close-button choice to onShowClose.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/** {"show": true|false}: the page shows or hides the native close button. */
class NativeCloseHandler(
    name: String,
    activity: Activity,
    private val onShowClose: (Boolean) -> Unit
) : JSBridgeHandler(name, activity) {
    override fun handle(data: String?, respond: (String) -> Unit) {
        // A missing show key or unreadable data reads as false and hides the button; the answer is
        // always success.
        onShowClose(data(data).optBoolean("show"))
        respond(result(true))
    }
}

/*
 * Bridge handler that ignores the call's data and answers with a fixed description of the
 * environment.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler
import com.taptap.sdk.kit.TapSdkOptions
import org.json.JSONObject

/** Tells the page where it runs and whether the host takes shared images. */
class TapSdkEnvHandler(
    name: String,
    activity: Activity,
    private val sdkOptions: TapSdkOptions,
    private val shareEnabled: Boolean
) : JSBridgeHandler(name, activity) {
    override fun handle(data: String?, respond: (String) -> Unit) {
        // For example {"platform":"android","clientId":"abc","shareEnabled":false}; shareEnabled
        // is fixed when the handler is built.
        respond(
            JSONObject()
                .put("platform", "android")
                .put("clientId", sdkOptions.clientId)
                .put("shareEnabled", shareEnabled)
                .toString()
        )
    }
}

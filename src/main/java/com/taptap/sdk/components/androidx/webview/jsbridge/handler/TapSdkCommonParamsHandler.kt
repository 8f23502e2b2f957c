/*
 * Bridge handler that answers the page with the client id, the app's package name and, when a user
 * is signed in, the token.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler
import com.taptap.sdk.kit.TapSdkOptions
import org.json.JSONObject

/** The parameters the page sends with its requests; token is the signed-in user's token JSON. */
class TapSdkCommonParamsHandler(
    name: String,
    activity: Activity,
    private val sdkOptions: TapSdkOptions,
    private val token: String?
) : JSBridgeHandler(name, activity) {
    override fun handle(data: String?, respond: (String) -> Unit) {
        val params = JSONObject()
            .put("clientId", sdkOptions.clientId)
            .put("packageName", activity.packageName)
        if (token != null) {
            // Nested as an object, not a string. The token must be JSON object text, or JSONObject
            // throws. The call's data is ignored.
            params.put("token", JSONObject(token))
        }
        respond(params.toString())
    }
}

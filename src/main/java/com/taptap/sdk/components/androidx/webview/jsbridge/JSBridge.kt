/*
 * Carries page calls to native code: JSBridge finds the named JSBridgeHandler and sends its answer
 * back through a callback function in the page.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * One native call the page can make by name. handle runs on the main thread with the call's data
 * (JSON text, may be null); respond answers the page.
 */
abstract class JSBridgeHandler(val name: String, protected val activity: Activity) {
    abstract fun handle(data: String?, respond: (String) -> Unit)

    /**
     * Null or malformed data, or JSON that isn't an object, gives an empty object instead of an
     * error.
     */
    protected fun data(data: String?): JSONObject =
        runCatching { JSONObject(data ?: "{}") }.getOrDefault(JSONObject())

    /**
     * putOpt skips a null message, so result(true) is {"success":true}.
     */
    protected fun result(success: Boolean, message: String? = null): String =
        JSONObject().put("success", success).putOpt("message", message).toString()
}

/**
 * The page calls window.TapSDKJSBridge.callHandler(name, data, callbackId); the answer comes back
 * as window.TapSDKJSBridgeCallback(callbackId, response), response being JSON text.
 */
class JSBridge(
    private val webView: WebView,
    private val handlers: Map<String, JSBridgeHandler>
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun callHandler(name: String, data: String?, callbackId: String?) {
        // Bridge calls arrive off the main thread; posting moves the handlers and
        // evaluateJavascript onto it.
        mainHandler.post {
            // An unknown name gets no answer, and neither does a call without a callbackId.
            // quote() escapes both values into JS string literals.
            handlers[name]?.handle(data) { response ->
                if (callbackId != null) {
                    webView.evaluateJavascript(
                        "window.${NAME}Callback(${JSONObject.quote(callbackId)}, ${JSONObject.quote(response)})",
                        null
                    )
                }
            }
        }
    }

    companion object {
        const val NAME = "TapSDKJSBridge"
    }
}

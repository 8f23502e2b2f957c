/*
 * Configures one WebView through chained calls that each return the factory, and hands it out from
 * build(). Navigations go through a RealChain of interceptors, load progress goes to a wrapping
 * ProgressWebViewContainer, and handlers registered beforehand become the bridge's handler table.
 */
package com.taptap.sdk.components.androidx.webview

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridge
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/**
 * Builds the SDK's WebView step by step; build() registers the JS bridge with its handlers.
 */
class TapSDKWebViewFactory private constructor(private val webView: WebView) {

    /**
     * If two handlers share a name, the later one replaces the earlier.
     */
    private val handlers = LinkedHashMap<String, JSBridgeHandler>()

    fun applyTapSDKBasicSettings() = apply {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
    }

    fun withDefaultWebViewClient(chain: RealChain) = apply {
        webView.webViewClient = object : WebViewClient() {
            // True keeps the WebView from loading. With only DefaultInterceptor, an https link
            // runs off the end of the chain, gets false and loads in place.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                chain.proceed(view, request.url)
        }
    }

    /** Reports the page's load progress to the progress container that holds the WebView. */
    fun withDefaultWebChromeClient() = apply {
        // Takes effect only after wrapWithProgressBar; under any other parent, progress is
        // ignored.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                (view.parent as? TapSDKWebViewProgress.ProgressWebViewContainer)?.setProgress(newProgress)
            }
        }
    }

    fun withCookies(url: String, cookies: Map<String, String>) = apply {
        val cookieManager = CookieManager.getInstance()
        cookies.forEach { (name, value) -> cookieManager.setCookie(url, "$name=$value") }
    }

    fun withWebContentsDebuggingEnabled(enabled: Boolean) = apply {
        // Static, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(enabled)
    }

    fun registerJSBridgeHandler(handler: JSBridgeHandler) = apply {
        handlers[handler.name] = handler
    }

    fun build(): WebView {
        // toMap() copies the handlers, so registrations made after this call don't reach the
        // bridge.
        webView.addJavascriptInterface(JSBridge(webView, handlers.toMap()), JSBridge.NAME)
        return webView
    }

    companion object {
        fun create(context: Context) = TapSDKWebViewFactory(WebView(context))
    }
}

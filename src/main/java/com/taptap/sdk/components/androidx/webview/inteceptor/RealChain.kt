/*
 * A chain of responsibility for WebView navigations; each step hands the next interceptor a new
 * chain one index further on.
 */
package com.taptap.sdk.components.androidx.webview.inteceptor

import android.net.Uri
import android.webkit.WebView

/**
 * Decides a navigation of the WebView: true when handled, false to let the WebView load it.
 */
fun interface Interceptor {
    fun intercept(view: WebView, url: Uri, chain: RealChain): Boolean
}

/**
 * Runs the interceptors in order; each may pass the navigation on with chain.proceed. Past the
 * last one the WebView loads it.
 */
class RealChain(
    private val interceptors: List<Interceptor>,
    private val index: Int = 0
) {
    fun proceed(view: WebView, url: Uri): Boolean {
        // Past the end, or with an empty list, false lets the WebView load. For example, with [A,
        // B], B's proceed looks up index 2 and returns false.
        val interceptor = interceptors.getOrNull(index) ?: return false
        return interceptor.intercept(view, url, RealChain(interceptors, index + 1))
    }
}

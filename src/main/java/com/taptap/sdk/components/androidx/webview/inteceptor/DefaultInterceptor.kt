/*
 * Interceptor that passes web URLs down the chain and opens other schemes in an outside app.
 */
package com.taptap.sdk.components.androidx.webview.inteceptor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * Web links load in place; any other scheme is handed to the app that handles it.
 */
class DefaultInterceptor : Interceptor {
    override fun intercept(view: WebView, url: Uri, chain: RealChain): Boolean {
        if (url.scheme == "http" || url.scheme == "https") {
            return chain.proceed(view, url)
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. When no app handles
        // the scheme, the link is dropped but still reported as handled.
        try {
            view.context.startActivity(
                Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: ActivityNotFoundException) {
        }
        return true
    }
}

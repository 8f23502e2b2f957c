/*
 * Wraps a WebView in a FrameLayout that draws a progress bar over its top edge and can route the
 * back key to the page history. The client set by withDefaultWebChromeClient calls setProgress as
 * pages load; cleanup and then destroy tear it down.
 */
package com.taptap.sdk.components.androidx.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

object TapSDKWebViewProgress {

    /**
     * Puts the WebView in a container with a load progress bar along its top. With closeOnBack the
     * back key goes back in the page history, and calls onClose when there is none.
     */
    fun wrapWithProgressBar(
        context: Context,
        webView: WebView,
        onClose: () -> Unit,
        closeOnBack: Boolean
    ) = ProgressWebViewContainer(context, webView, onClose, closeOnBack)

    /**
     * Lint expects constructors that allow inflation; this view takes a WebView and callbacks, so
     * it can only be built in code.
     */
    @SuppressLint("ViewConstructor")
    class ProgressWebViewContainer(
        context: Context,
        val webView: WebView,
        private val onClose: () -> Unit,
        private val closeOnBack: Boolean
    ) : FrameLayout(context) {

        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

        init {
            addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Added after the WebView, so the bar is drawn above it.
            addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }

        /** The bar hides once the page has loaded. */
        fun setProgress(progress: Int) {
            progressBar.progress = progress
            // Progress 40 shows the bar and 100 hides it; a later load that starts low shows it
            // again.
            progressBar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (!closeOnBack || event.keyCode != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event)
            }
            // Both the down and the up event are consumed, but only the up acts, so one press
            // takes one step back.
            if (event.action == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) webView.goBack() else onClose()
            }
            return true
        }

        /** Stops the page and detaches the WebView and its clients. */
        fun cleanup() {
            webView.stopLoading()
            webView.webChromeClient = null
            removeView(webView)
        }

        fun destroy() {
            webView.destroy()
        }
    }
}

/*
 * Tests CancellableResources: cancel must abort every handle set on it and null them all, and
 * clear releases a handle only if it is still the one held.
 */
package com.tapsdk.tapad.internal.runtime

import android.media.MediaMetadataRetriever
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class CancellableResourcesTest {
    private val client = OkHttpClient()
    private fun call() = client.newCall(Request.Builder().url("http://localhost/").build())

    @Test
    fun cancelAbortsEveryHandleThatIsSet() {
        val resources = CancellableResources()
        val call = call()
        // runCatching swallows the interrupt, so the thread ends early only if cancel interrupts
        // it. Sleeping 10 s, it couldn't finish within the 1 s join otherwise.
        val thread = Thread { runCatching { Thread.sleep(10_000) } }.apply { start() }
        val latch = CountDownLatch(1)
        val webView = WebView(RuntimeEnvironment.getApplication())
        resources.call = call
        resources.thread = thread
        resources.latch = latch
        resources.retriever = MediaMetadataRetriever()
        resources.webView = webView
        resources.cancel()
        thread.join(1_000)
        // Runs queued main-thread work before checking, so a WebView destroy posted there is
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(resources.cancelled.get() && call.isCanceled && !thread.isAlive && shadowOf(webView).wasDestroyCalled())
        assertEquals(0, latch.count)
        assertTrue(listOf(resources.call, resources.thread, resources.latch, resources.retriever, resources.webView).all { it == null })
    }

    @Test
    fun clearOnlyClearsItsOwnHandle() {
        val resources = CancellableResources()
        val call = call()
        resources.call = call
        // A different call doesn't match the held one, so the field keeps it; only clearing the
        // same object empties it.
        resources.clear(call())
        assertSame(call, resources.call)
        resources.clear(call)
        assertNull(resources.call)
        resources.cancel()
        // Once cleared, the call is out of reach of cancel.
        assertTrue(!call.isCanceled)
    }
}

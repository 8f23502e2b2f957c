/*
 * Tracks the in-flight resources of one cancellable operation, namely an HTTP call, a worker
 * thread, a media retriever, a WebView and a latch, so that a single cancel() stops them all. A
 * worker stores a resource in its field and calls the matching clear() when it finishes. cancel()
 * takes every field under the monitor, leaving them null, and only then stops each captured
 * resource outside the lock.
 */
package com.tapsdk.tapad.internal.runtime;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

public final class CancellableResources {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean done = new AtomicBoolean(false);
    public volatile Call call;
    public volatile Thread thread;
    public volatile MediaMetadataRetriever retriever;
    public volatile WebView webView;
    public volatile CountDownLatch latch;

    /**
     * Clears only when the field still holds this exact object, compared by identity, so a worker
     * that finishes late cannot wipe a resource that a newer step has stored since.
     */
    public final synchronized void clear(Call call) {
        if (this.call != call) return;
        this.call = null;
    }

    public final synchronized void clear(Thread thread) {
        if (this.thread != thread) return;
        this.thread = null;
    }

    public final synchronized void clear(MediaMetadataRetriever retriever) {
        if (this.retriever != retriever) return;
        this.retriever = null;
    }

    public final synchronized void clear(CountDownLatch countDownLatch) {
        if (this.latch != countDownLatch) return;
        this.latch = null;
    }

    public final void cancel() {
        Call call;
        Thread thread;
        CountDownLatch countDownLatch;
        MediaMetadataRetriever mediaMetadataRetriever;
        WebView webView;
        // Taking and nulling every field in one synchronized block means each resource is stopped
        // by exactly one caller, even if cancel races another cancel or a clear.
        synchronized (this) {
            this.cancelled.set(true);
            call = this.call;
            this.call = null;
            thread = this.thread;
            this.thread = null;
            countDownLatch = this.latch;
            this.latch = null;
            mediaMetadataRetriever = this.retriever;
            this.retriever = null;
            webView = this.webView;
            this.webView = null;
        }
        if (call != null) call.cancel();
        if (thread != null) thread.interrupt();
        // Counting down releases any thread blocked on the latch, so a waiter wakes up instead of
        // hanging after cancellation.
        if (countDownLatch != null) countDownLatch.countDown();
        if (mediaMetadataRetriever != null) {
            try {
                // Release failures are swallowed so that a broken retriever cannot stop the
                // WebView teardown below.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {}
        }
        if (webView != null) {
            // WebView must be torn down on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                webView.stopLoading();
                webView.destroy();
            });
        }
    }
}

/*
 * send builds one client for each call, tags the request with its CallMetrics and queues it. When
 * callId is positive, the call is also kept in activeCalls. TimingCallback later delivers the
 * outcome through record to the listener, and finish evicts pooled connections once no calls are
 * left. failureCode and elapsed are the shared rules that turn failures into error codes and
 * nanoTime stamps into milliseconds.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends timed requests, one per callId, and hands each outcome to the listener. Only positive
 * callIds are registered in activeCalls and report, and only while they are still registered.
 */
public final class MetricsRecorder {

    /**
     * The error codes given to the listener; 0 means a response arrived.
     */
    public static final int ERROR_FAILED = 1;
    public static final int ERROR_TIMEOUT = 2;
    public static final int ERROR_CANCELED = 3;

    /** Receives one result per call; errorCode is 0 on a response. */
    public interface Listener {
        void onResult(int callId, int errorCode, int statusCode, String location, byte[] body,
            CallMetrics metrics, String errorMessage);
    }

    /**
     * Keyed by callId; a ConcurrentHashMap, because send and the dispatcher's callbacks run on
     * different threads.
     */
    public final ConcurrentHashMap<Integer, CallContext> activeCalls = new ConcurrentHashMap<>();
    public final OkHttpClient baseClient;
    public final Listener listener;

    public MetricsRecorder(OkHttpClient baseClient, Listener listener) {
        this.baseClient = baseClient;
        this.listener = listener;
    }

    /**
     * Each call gets its own client from the base client (sharing its pool and dispatcher) with
     * timing events and one deadline of timeoutMillis over the request and the body.
     */
    public final Call send(int callId, Request request, long timeoutMillis) {
        CallMetrics metrics = new CallMetrics();
        metrics.startTime = System.nanoTime();
        // The tag carries this call's CallMetrics along with the request, so code that holds the
        // request can reach it.
        Request tagged = request.newBuilder().tag(metrics).build();
        OkHttpClient client = baseClient.newBuilder()
            .eventListenerFactory(new TimingEventListenerFactory())
            .addInterceptor(new TimeoutInterceptor(timeoutMillis, TimeUnit.MILLISECONDS))
            .build();
        Call call = client.newCall(tagged);
        CallContext state = new CallContext(call, client, metrics);
        // A callId of 0 or below is never registered, so that call neither reports through
        // activeCalls nor keeps finish from evicting.
        if (callId > 0) activeCalls.put(callId, state);
        // enqueue returns at once and the call runs on the dispatcher; the returned Call lets the
        // caller cancel it.
        call.enqueue(new TimingCallback(this, tagged, callId, state, metrics));
        return call;
    }

    public final void record(int callId, int errorCode, int statusCode, String location, byte[] body,
        CallMetrics metrics, String errorMessage) {
        listener.onResult(callId, errorCode, statusCode, location, body, metrics, errorMessage);
    }

    /** Evicts the client's idle pooled connections once no call is active. */
    public final void finish(OkHttpClient client) {
        // While any call is still registered, nothing is evicted; evictAll closes idle connections
        // only.
        if (client != null && activeCalls.isEmpty()) {
            client.connectionPool().evictAll();
        }
    }

    /** A fired deadline also cancels the call, so it is checked first. */
    public static int failureCode(IOException e, boolean canceled) {
        // For example, a fired deadline that also cancelled the call gives ERROR_TIMEOUT, not
        // ERROR_CANCELED.
        if (e instanceof InterruptedIOException) return ERROR_TIMEOUT;
        if (canceled) return ERROR_CANCELED;
        return ERROR_FAILED;
    }

    /** Milliseconds between two System.nanoTime stamps; 0 when the start was never stamped. */
    public static long elapsed(long startNanos, long endNanos) {
        if (startNanos == 0L) return 0L;
        // For example, stamps 1_000_000_000 and 1_250_700_000 give 250, because the part below one
        // millisecond is dropped.
        return TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
    }
}

/*
 * Filled in while one request runs, and handed to MetricsRecorder.Listener with its result.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * The request tag of one timed call. Stamps are System.nanoTime values (0 until stamped); every
 * duration is in MetricsRecorder.elapsed units.
 */
public final class CallMetrics {
    /**
     * Stamped by MetricsRecorder.send before the call is queued.
     */
    public long startTime;
    public long callStart;
    public long callDuration;
    /**
     * For example, elapsed(1_000_000_000, 1_250_700_000) gives 250, because the milliseconds are
     * truncated.
     */
    public long totalDuration;
    public long dnsStart;
    public long dnsDuration;
    public long connectStart;
    public long connectDuration;
    public long secureConnectStart;
    public long secureConnectDuration;
    /**
     * A flag, not a time, so it stays false until it is set.
     */
    public boolean connectionAcquired;
    public long requestHeadersStart;
    public long requestHeadersEnd;
    public long requestHeadersDuration;
    public long requestBodyStart;
    public long requestBodyEnd;
    public long requestBodyDuration;
    public long responseHeadersStart;
    public long responseHeadersDuration;
    public long timeToFirstByte;
    public long responseBodyStart;
    public long responseBodyDuration;
    public long responseTime;
}

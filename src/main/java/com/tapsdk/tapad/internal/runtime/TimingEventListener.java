/*
 * Fills one CallMetrics object from OkHttp's call lifecycle events. Each start event stores a
 * System.nanoTime stamp, and the matching end event stores MetricsRecorder.elapsed from that
 * stamp. The call start and end pairs bracket the whole exchange, and the other pairs time DNS,
 * connecting, TLS, request headers and body, and response headers and body.
 * TimingEventListenerFactory creates one of these per call from the request's tag.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public final class TimingEventListener extends EventListener {
    public final CallMetrics metrics;

    public TimingEventListener(CallMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public final void callStart(Call call) {
        long now = System.nanoTime();
        metrics.callStart = now;
        // callDuration spans from metrics.startTime, which is set outside this listener, to the
        // moment OkHttp reports that the call started.
        metrics.callDuration = MetricsRecorder.elapsed(metrics.startTime, now);
    }

    @Override
    public final void callFailed(Call call, IOException ioe) {
        // callFailed and callEnd both write totalDuration from callStart, so whichever ends the
        // call sets it.
        metrics.totalDuration =
            MetricsRecorder.elapsed(metrics.callStart, System.nanoTime());
    }

    @Override
    public final void callEnd(Call call) {
        metrics.totalDuration =
            MetricsRecorder.elapsed(metrics.callStart, System.nanoTime());
    }

    @Override
    public final void dnsStart(Call call, String domainName) {
        metrics.dnsStart = System.nanoTime();
    }

    @Override
    public final void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        metrics.dnsDuration =
            MetricsRecorder.elapsed(metrics.dnsStart, System.nanoTime());
    }

    @Override
    public final void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // Each connection attempt overwrites connectStart, so after retries connectDuration covers
        // only the last attempt.
        metrics.connectStart = System.nanoTime();
    }

    @Override
    public final void secureConnectStart(Call call) {
        metrics.secureConnectStart = System.nanoTime();
    }

    @Override
    public final void secureConnectEnd(Call call, Handshake handshake) {
        metrics.secureConnectDuration =
            MetricsRecorder.elapsed(metrics.secureConnectStart, System.nanoTime());
    }

    @Override
    public final void connectEnd(
        Call call,
        InetSocketAddress inetSocketAddress,
        Proxy proxy,
        Protocol protocol
    ) {
        metrics.connectDuration =
            MetricsRecorder.elapsed(metrics.connectStart, System.nanoTime());
    }

    @Override
    public final void connectFailed(
        Call call,
        InetSocketAddress inetSocketAddress,
        Proxy proxy,
        Protocol protocol,
        IOException ioe
    ) {
        // A failed attempt still records how long it ran.
        metrics.connectDuration =
            MetricsRecorder.elapsed(metrics.connectStart, System.nanoTime());
    }

    @Override
    public final void connectionAcquired(Call call, Connection connection) {
        // Only a flag; no time is taken when a connection is acquired.
        metrics.connectionAcquired = true;
    }

    @Override
    public final void requestHeadersStart(Call call) {
        metrics.requestHeadersStart = System.nanoTime();
    }

    @Override
    public final void requestHeadersEnd(Call call, Request request) {
        long now = System.nanoTime();
        metrics.requestHeadersEnd = now;
        metrics.requestHeadersDuration =
            MetricsRecorder.elapsed(metrics.requestHeadersStart, now);
    }

    @Override
    public final void requestBodyStart(Call call) {
        metrics.requestBodyStart = System.nanoTime();
    }

    @Override
    public final void requestBodyEnd(Call call, long byteCount) {
        long now = System.nanoTime();
        metrics.requestBodyEnd = now;
        metrics.requestBodyDuration =
            MetricsRecorder.elapsed(metrics.requestBodyStart, now);
    }

    @Override
    public final void responseHeadersStart(Call call) {
        metrics.responseHeadersStart = System.nanoTime();
    }

    @Override
    public final void responseHeadersEnd(Call call, Response response) {
        long now = System.nanoTime();
        // Time to first byte counts from the end of the request body if one was sent, otherwise
        // from the end of the headers; a GET with requestBodyEnd still 0 measures from
        // requestHeadersEnd.
        long firstByteStart =
            metrics.requestBodyEnd > 0 ? metrics.requestBodyEnd : metrics.requestHeadersEnd;
        metrics.timeToFirstByte = MetricsRecorder.elapsed(firstByteStart, now);
        metrics.responseHeadersDuration =
            MetricsRecorder.elapsed(metrics.responseHeadersStart, now);
    }

    @Override
    public final void responseBodyStart(Call call) {
        metrics.responseBodyStart = System.nanoTime();
    }

    @Override
    public final void responseBodyEnd(Call call, long byteCount) {
        // Measured from responseBodyStart; byteCount is ignored.
        metrics.responseBodyDuration =
            MetricsRecorder.elapsed(metrics.responseBodyStart, System.nanoTime());
    }
}

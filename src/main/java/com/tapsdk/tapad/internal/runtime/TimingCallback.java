/*
 * Turns a call's final outcome into one recorder.record report and always calls recorder.finish
 * with the call's client. A report is made only by the callback whose callId and CallContext still
 * map to each other in recorder.activeCalls. Removing that entry claims the report, so a call
 * already removed elsewhere is not reported again.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports the outcome of one call to the recorder, then always calls finish with the call's
 * client.
 */
public final class TimingCallback implements Callback {
    public final MetricsRecorder recorder;
    public final Request request;
    public final int callId;
    public final CallContext state;
    public final CallMetrics metrics;

    public TimingCallback(
        MetricsRecorder recorder,
        Request request,
        int callId,
        CallContext state,
        CallMetrics metrics
    ) {
        this.recorder = recorder;
        this.request = request;
        this.callId = callId;
        this.state = state;
        this.metrics = metrics;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        try {
            // Only the callback that still owns its registration reports.
            if (callId <= 0 || state == null || !recorder.activeCalls.remove(callId, state)) {
                return;
            }
            recorder.record(
                callId,
                MetricsRecorder.failureCode(e, call.isCanceled()),
                0,
                "",
                new byte[0],
                metrics,
                e.getMessage()
            );
        } finally {
            // In finally, so finish runs on every path, including early returns.
            recorder.finish(state != null ? state.client : null);
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        try {
            int statusCode = response.code();
            // A nonpositive callId returns before the body is read; finally still closes the
            // response and calls finish.
            if (callId <= 0) {
                return;
            }
            // responseTime covers only reading the body bytes, not the wait for headers.
            long bodyStart = System.nanoTime();
            byte[] body = response.body() != null ? response.body().bytes() : new byte[0];
            metrics.responseTime =
                MetricsRecorder.elapsed(bodyStart, System.nanoTime());
            // remove(callId, state) succeeds only while the key still maps to this exact state, so
            // the entry is claimed once.
            if (state == null || !recorder.activeCalls.remove(callId, state)) {
                return;
            }
            String location = response.header("Location", "");
            recorder.record(callId, 0, statusCode, location, body, metrics, null);
        } catch (IOException e) {
            if (state == null || !recorder.activeCalls.remove(callId, state)) {
                return;
            }
            recorder.record(
                callId,
                MetricsRecorder.failureCode(e, call.isCanceled()),
                0,
                "",
                new byte[0],
                metrics,
                e.getMessage()
            );
        } finally {
            // Closing the response frees the connection even when the body was never read.
            response.close();
            recorder.finish(state != null ? state.client : null);
        }
    }
}

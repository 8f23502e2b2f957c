package com.tapsdk.tapad.internal.runtime;

import okhttp3.Call;

/**
 * One in-flight call with its connection and metrics; TimingCallback passes the connection to
 * recorder.finish.
 */
public final class CallContext {
    public final Call call;
    public final okhttp3.OkHttpClient connection;
    public final CallMetrics metrics;

    public CallContext(Call call, okhttp3.OkHttpClient connection, CallMetrics metrics) {
        this.call = call;
        this.connection = connection;
        this.metrics = metrics;
    }
}

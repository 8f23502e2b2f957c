package com.tapsdk.tapad.internal.runtime;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * One in-flight call with its client and metrics; TimingCallback passes the client to
 * recorder.finish.
 */
public final class CallContext {
    public final Call call;
    public final OkHttpClient client;
    public final CallMetrics metrics;

    public CallContext(Call call, OkHttpClient client, CallMetrics metrics) {
        this.call = call;
        this.client = client;
        this.metrics = metrics;
    }
}

/*
 * Gives each call a TimingEventListener that writes into the CallMetrics stored as its request
 * tag; calls without such a tag get a no-op listener.
 */
package com.tapsdk.tapad.internal.runtime;

import okhttp3.Call;
import okhttp3.EventListener;

public final class TimingEventListenerFactory implements EventListener.Factory {
    @Override
    public final EventListener create(Call call) {
        Object tag = call.request().tag();
        if (tag instanceof CallMetrics) {
            return new TimingEventListener((CallMetrics) tag);
        }
        return new NoopEventListener();
    }
}

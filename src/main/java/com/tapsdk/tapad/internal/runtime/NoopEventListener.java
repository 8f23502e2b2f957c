package com.tapsdk.tapad.internal.runtime;

import okhttp3.EventListener;

/**
 * Returned for calls not tagged with CallMetrics, so they record no timings.
 */
public final class NoopEventListener extends EventListener {
    // All methods use default no-op implementation from EventListener
}

/*
 * Keeps one process-wide Context in a volatile field, so every thread sees it once it is set.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

/**
 * The host's context, set by the host before it uses the runtime.
 */
public final class AppContextHolder {
    public static volatile Context context;
}

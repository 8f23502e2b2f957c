/*
 * Answers a single yes-or-no availability question for a Context.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

public interface AvailabilityChecker {
    boolean check(Context context);
}

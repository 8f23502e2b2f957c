/*
 * Told a player's key with its position and duration.
 */
package com.tapsdk.tapad.internal.runtime;

public interface ProgressListener {
    void onProgress(int key, float position, float duration);
}

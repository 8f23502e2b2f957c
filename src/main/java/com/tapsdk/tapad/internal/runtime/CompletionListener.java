/*
 * Told the key of the player that finished.
 */
package com.tapsdk.tapad.internal.runtime;

public interface CompletionListener {
    void onCompletion(int key);
}

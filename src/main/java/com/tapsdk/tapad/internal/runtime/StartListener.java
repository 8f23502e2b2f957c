/*
 * Told the key of the player that started.
 */
package com.tapsdk.tapad.internal.runtime;

public interface StartListener {
    void onStart(int key);
}

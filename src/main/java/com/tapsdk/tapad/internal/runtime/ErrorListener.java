/*
 * Told a player's key, two codes and a message.
 */
package com.tapsdk.tapad.internal.runtime;

public interface ErrorListener {
    void onError(int key, int what, String message);
}

/*
 * Told the key of the player that is prepared.
 */
package com.tapsdk.tapad.internal.runtime;

public interface PreparedListener {
    void onPrepared(int key);
}

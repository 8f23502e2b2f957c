/*
 * Told a player's key with its new width and height.
 */
package com.tapsdk.tapad.internal.runtime;

public interface VideoSizeListener {
    void onVideoSizeChanged(int key, int width, int height);
}

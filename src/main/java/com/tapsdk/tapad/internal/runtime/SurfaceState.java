/*
 * Has no methods and takes no locks. Fields marked volatile are the ones read across threads, such
 * as released, prepared and playing; the plain fields need the caller's own ordering.
 */
package com.tapsdk.tapad.internal.runtime;

import android.media.MediaPlayer;

/**
 * The playback state of one player key, shared by the controller and its view callbacks.
 */
public final class SurfaceState {
    public MediaPlayer player;
    public VideoView container;
    public String dataSource;
    public boolean looping;
    public volatile boolean released;
    public volatile boolean failed;
    public volatile boolean prepared;
    public boolean preparing;
    public volatile boolean playing;
    public boolean paused;
    public boolean detached;
    public boolean errored;
    public boolean dataSourceSet;
    public boolean surfaceReady;
    public boolean playRequested;
    public boolean resumePending;
    public boolean pausedByFocus;
    public boolean firstFrameShown;
    /**
     * Volatile so the thread in progressThread sees the stop once it is set.
     */
    public volatile boolean progressStopped;
    public volatile Thread progressThread;
    public Runnable startRunnable;
    public Runnable prepareTimeoutRunnable;
    public Runnable retryRunnable;
    /**
     * Both counters start at 0 for a new state.
     */
    public int startAttempts;
    public int errorRetryCount;
    // The player's own volume until setVolume changes it.
    public float volume = 1.0f;
    public int videoWidth;
    public int videoHeight;
}

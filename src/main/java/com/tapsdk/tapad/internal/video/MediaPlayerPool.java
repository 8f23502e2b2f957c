/*
 * Gives out MediaPlayers and takes them back, keeping at most three reset players in a queue. A
 * player that comes back is reset, then queued or released. Both collections are guarded by lock,
 * but creating, resetting and releasing a player happen outside it.
 */
package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Reuses MediaPlayers: at most three reset players wait idle; the rest are released.
 */
public final class MediaPlayerPool {

    public static final int MAX_IDLE = 3;
    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    public final Object lock = new Object();
    public final ArrayDeque<MediaPlayer> idlePlayers = new ArrayDeque<>();
    public final Set<MediaPlayer> activePlayers = new HashSet<>();

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /** An idle player if one waits, else a new one; either way it counts as active. */
    public final MediaPlayer acquire() {
        MediaPlayer player;
        synchronized (lock) {
            // poll returns null when the queue is empty.
            player = idlePlayers.poll();
        }
        if (player == null) {
            // Created outside the lock, so a slow constructor does not hold up other callers.
            player = new MediaPlayer();
        }
        synchronized (lock) {
            activePlayers.add(player);
        }
        return player;
    }

    /** Resets the player (a failing reset throws to the caller) and keeps it idle if there is room. */
    public final void recycle(MediaPlayer player) {
        // Runs before any bookkeeping, so a reset that throws leaves the player counted as active.
        player.reset();
        boolean keep;
        synchronized (lock) {
            activePlayers.remove(player);
            // For example, with three players already idle, a fourth is released, not queued.
            keep = idlePlayers.size() < MAX_IDLE;
            if (keep) {
                idlePlayers.offer(player);
            }
        }
        if (!keep) {
            destroy(player);
        }
    }

    public final void destroy(MediaPlayer player) {
        try {
            // Any exception from release is caught and dropped.
            player.release();
        } catch (Exception ignored) {
        }
    }
}

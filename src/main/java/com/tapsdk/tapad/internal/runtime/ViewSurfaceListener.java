/*
 * Links a VideoView to one player's SurfaceState and controller. When a texture surface becomes
 * ready for a generation that the controller still treats as current, it hands the surface to the
 * player and resumes playback.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

public final class ViewSurfaceListener implements SurfaceListener {
    public final int playerId;
    public final SurfaceState state;
    public final VideoPlayerController controller;

    public ViewSurfaceListener(int playerId, SurfaceState surfaceState, VideoPlayerController videoPlayerController) {
        this.playerId = playerId;
        this.state = surfaceState;
        this.controller = videoPlayerController;
    }

    public final void onSurfaceReady(int generation, Surface surface) {
        if (!VideoPlayerController.isCurrentSurface(this.state, generation)) return;
        this.state.player.setSurface(surface);
        VideoPlayerController.resumeOnPlay(this.playerId, this.state, this.controller);
    }
}

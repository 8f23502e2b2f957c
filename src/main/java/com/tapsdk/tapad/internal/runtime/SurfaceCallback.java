/*
 * Bridges SurfaceHolder events from a VideoView's SurfaceView to the video player controller. Each
 * callback carries the VideoView generation it was created with. An event acts only while the view
 * is unreleased, still at that generation, and seen by the controller as the current surface.
 * Creation sets the holder as the player display and resumes playback; destruction asks the
 * controller to hide the surface.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final VideoView view;
    public final int generation;

    public SurfaceCallback(VideoView videoView, int generation) {
        this.view = videoView;
        this.generation = generation;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        VideoView videoView = this.view;
        SurfaceListener surfaceListener = videoView.surfaceListener;
        // The cast that follows requires the installed listener to be a ViewSurfaceListener; any
        // other SurfaceListener would throw ClassCastException here.
        if (surfaceListener != null && !videoView.released && this.generation == videoView.generation) {
            ViewSurfaceListener viewSurfaceListener = (ViewSurfaceListener) surfaceListener;
            if (VideoPlayerController.isCurrentSurface(viewSurfaceListener.state, this.generation)) {
                viewSurfaceListener.state.player.setDisplay(surfaceHolder);
                VideoPlayerController.resumeOnPlay(viewSurfaceListener.playerId, viewSurfaceListener.state, viewSurfaceListener.controller);
            }
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        VideoView videoView = this.view;
        SurfaceListener surfaceListener = videoView.surfaceListener;
        if (surfaceListener != null && !videoView.released && this.generation == videoView.generation) {
            ViewSurfaceListener viewSurfaceListener = (ViewSurfaceListener) surfaceListener;
            if (VideoPlayerController.isCurrentSurface(viewSurfaceListener.state, this.generation)) {
                VideoPlayerController.hideSurface(viewSurfaceListener.controller, viewSurfaceListener.playerId, viewSurfaceListener.state, this.generation);
            }
        }
    }
}

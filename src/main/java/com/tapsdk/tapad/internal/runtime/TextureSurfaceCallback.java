/*
 * Made for one generation of a VideoView and handed to its VideoTextureView.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/**
 * The texture path's twin of SurfaceCallback: a ready surface reaches the view's listener only
 * while the generation it was created for is still current.
 */
public final class TextureSurfaceCallback {
    public final VideoView view;
    public final int generation;

    public TextureSurfaceCallback(VideoView videoView, int generation) {
        this.view = videoView;
        this.generation = generation;
    }

    public final void onSurfaceReady(Surface surface) {
        VideoView videoView = this.view;
        SurfaceListener surfaceListener = videoView.surfaceListener;
        // A surface for an older generation, or for a released view, is dropped; for example, a
        // callback made for generation 2 stays silent once the view is on generation 3.
        if (surfaceListener != null && !videoView.released && this.generation == videoView.generation) {
            surfaceListener.onSurfaceReady(this.generation, surface);
        }
    }
}

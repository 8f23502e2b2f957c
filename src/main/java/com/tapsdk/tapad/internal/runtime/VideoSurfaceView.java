/*
 * Drawn to through its SurfaceHolder.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface-based render view; VideoView keeps its holder at the video size.
 */
public final class VideoSurfaceView extends SurfaceView {
    /**
     * The video size last set on it; 0 until then.
     */
    public int videoWidth;
    public int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }
}

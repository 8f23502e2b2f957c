/*
 * Turns each SurfaceTexture it is given into one Surface and passes it to the
 * TextureSurfaceCallback, if one is set. The view owns that Surface and releases it when a new
 * texture arrives or when the texture is destroyed. frameShown records that at least one frame has
 * been drawn. setVideoSize asks for a new layout only when the size really changes.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * The texture-based render view. It makes a Surface from its SurfaceTexture and hands it to the
 * ready callback.
 */
public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public Surface surface;
    public boolean frameShown;
    public int videoWidth;
    public int videoHeight;
    public TextureSurfaceCallback surfaceReadyCallback;

    public VideoTextureView(Context context) {
        super(context);
        // The view listens to its own texture, so the callbacks below run for it.
        setSurfaceTextureListener(this);
    }

    public final void setSurfaceReadyCallback(TextureSurfaceCallback callback) {
        this.surfaceReadyCallback = callback;
    }

    public final void setVideoSize(int width, int height) {
        // For example, calling setVideoSize with the size already set does not request a layout
        // again.
        if (this.videoWidth == width && this.videoHeight == height) return;
        this.videoWidth = width;
        this.videoHeight = height;
        requestLayout();
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A Surface from an earlier texture is released before it is replaced.
        if (this.surface != null) this.surface.release();
        this.surface = new Surface(surfaceTexture);
        TextureSurfaceCallback callback = this.surfaceReadyCallback;
        // A callback set after this point gets no surface until the next texture arrives.
        if (callback != null) callback.onSurfaceReady(this.surface);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Set on every frame and never cleared here.
        this.frameShown = true;
    }
}

/*
 * Hosts a single render child that a video player draws into, either a texture view or a surface
 * view, chosen once at construction. A generation counter stamps every surface callback so that
 * events from a replaced render view are dropped. The surface listener, cast to
 * ViewSurfaceListener, ties the view to the controller's SurfaceState. Attaching and becoming
 * visible reschedule playback start, and detaching hides the surface. In texture mode the render
 * view stays transparent until revealVideo, while freezeFrame can show the last frame as a
 * background bitmap.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class VideoView extends FrameLayout {
    public boolean released;
    // Bumped each time the render view is recreated so that stale surface callbacks are ignored.
    public int generation = 1;
    public View renderView;
    public Bitmap snapshot;
    public boolean recreatePending;
    public int videoWidth;
    public int videoHeight;
    public SurfaceListener surfaceListener;
    public SurfaceCallback surfaceCallback;
    public final boolean useTextureView;

    public VideoView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        setClipChildren(false);
        setClipToPadding(false);
        // At this point renderView is still null, so this call has no effect during construction.
        freezeFrame();
        createRenderView();
    }

    // Keeps the current frame as background while the texture view is hidden.
    public final void freezeFrame() {
        if (!this.useTextureView) return;
        View view = this.renderView;
        if (view instanceof VideoTextureView) {
            VideoTextureView videoTextureView = (VideoTextureView) view;
            // A frame is captured only from a visible, available texture of non-zero size;
            // otherwise the view is just hidden and the old snapshot stays in place.
            if (videoTextureView.getAlpha() > 0.0f && videoTextureView.isAvailable() && videoTextureView.getWidth() > 0 && videoTextureView.getHeight() > 0) {
                try {
                    Bitmap bitmap = videoTextureView.getBitmap();
                    // A null or empty bitmap is recycled and discarded, so the previous snapshot
                    // keeps showing.
                    if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                        if (bitmap != null) bitmap.recycle();
                    } else {
                        // clearSnapshot recycles the previous bitmap before the new one replaces
                        // it.
                        clearSnapshot();
                        this.snapshot = bitmap;
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                        bitmapDrawable.setGravity(Gravity.FILL);
                        setBackground(bitmapDrawable);
                    }
                } catch (RuntimeException ignored) {}
            }
            // The texture view is hidden even when capture failed or threw, so it is transparent
            // whenever this method returns in texture mode.
            videoTextureView.setAlpha(0.0f);
            videoTextureView.frameShown = false;
        }
    }

    public final void recreateRenderView() {
        // Applies only to SurfaceView mode. While detached, the work is deferred through
        // recreatePending and run by onAttachedToWindow.
        if (this.released || this.useTextureView) return;
        if (!isAttachedToWindow()) {
            this.recreatePending = true;
            return;
        }
        this.recreatePending = false;
        removeRenderView();
        // Bumping the generation between remove and create gives the new SurfaceCallback the new
        // number, for example 2, while any late event from the old callback, still carrying 1,
        // fails the generation check.
        this.generation++;
        createRenderView();
    }

    public final void removeRenderView() {
        View view = this.renderView;
        if (view == null) return;
        // Each render type is unhooked from its own callback mechanism; in texture mode the
        // Surface that the view held is also released and cleared.
        if (view instanceof VideoSurfaceView && this.surfaceCallback != null) {
            ((VideoSurfaceView) view).getHolder().removeCallback(this.surfaceCallback);
        } else if (view instanceof VideoTextureView) {
            VideoTextureView videoTextureView = (VideoTextureView) view;
            videoTextureView.setSurfaceReadyCallback(null);
            videoTextureView.setSurfaceTextureListener(null);
            Surface surface = videoTextureView.surface;
            if (surface != null) {
                surface.release();
                videoTextureView.surface = null;
            }
        }
        this.surfaceCallback = null;
        removeView(view);
        this.renderView = null;
    }

    public final void clearSnapshot() {
        // The background is cleared even when there is no snapshot to recycle.
        setBackground(null);
        Bitmap bitmap = this.snapshot;
        if (bitmap == null) return;
        bitmap.recycle();
        this.snapshot = null;
    }

    public final void revealVideo() {
        // Does nothing in SurfaceView mode, where the render view is never made transparent.
        if (!this.useTextureView) return;
        View view = this.renderView;
        if (view != null) view.setAlpha(1.0f);
        clearSnapshot();
    }

    public final boolean isShowing() {
        // True only when the view is unreleased, attached and its window is visible.
        return !this.released && isAttachedToWindow() && getWindowVisibility() == VISIBLE;
    }

    public int getGeneration() {
        return this.generation;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.released) return;
        // Rebuilds a render view that was never created or has been removed; a released view gets
        // none.
        if (this.renderView == null) createRenderView();
        SurfaceListener surfaceListener = this.surfaceListener;
        if (surfaceListener != null) {
            int currentGeneration = this.generation;
            ViewSurfaceListener viewSurfaceListener = (ViewSurfaceListener) surfaceListener;
            if (VideoPlayerController.isCurrentSurface(viewSurfaceListener.state, currentGeneration)) {
                SurfaceState surfaceState = viewSurfaceListener.state;
                // A restart is scheduled only for a player that is prepared, preparing, playing or
                // paused and not released. startAttempts is reset to 0 so that the start retries
                // count again from scratch.
                if ((surfaceState.prepared || surfaceState.preparing || surfaceState.playing || surfaceState.paused) && !surfaceState.released) {
                    surfaceState.startAttempts = 0;
                    viewSurfaceListener.controller.scheduleStart(surfaceState, viewSurfaceListener.playerId, currentGeneration);
                }
            }
        }
        // Posting runs the deferred recreation after attachment completes, when isAttachedToWindow
        // is already true and the guard in recreateRenderView passes.
        if (this.recreatePending) post(this::recreateRenderView);
    }

    @Override
    public final void onDetachedFromWindow() {
        SurfaceListener surfaceListener = this.surfaceListener;
        // The surface is hidden before super.onDetachedFromWindow runs, while the view is still
        // attached.
        if (surfaceListener != null && !this.released) {
            int currentGeneration = this.generation;
            ViewSurfaceListener viewSurfaceListener = (ViewSurfaceListener) surfaceListener;
            if (VideoPlayerController.isCurrentSurface(viewSurfaceListener.state, currentGeneration)) {
                VideoPlayerController.hideSurface(viewSurfaceListener.controller, viewSurfaceListener.playerId, viewSurfaceListener.state, currentGeneration);
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // isShowing also checks attachment and the released flag, so a visibility event on a
        // detached or released view does nothing.
        if (visibility == VISIBLE && isShowing()) {
            SurfaceListener surfaceListener = this.surfaceListener;
            if (surfaceListener != null) {
                int currentGeneration = this.generation;
                ViewSurfaceListener viewSurfaceListener = (ViewSurfaceListener) surfaceListener;
                if (VideoPlayerController.isCurrentSurface(viewSurfaceListener.state, currentGeneration)) {
                    SurfaceState surfaceState = viewSurfaceListener.state;
                    if ((surfaceState.prepared || surfaceState.preparing || surfaceState.playing || surfaceState.paused) && !surfaceState.released) {
                        surfaceState.startAttempts = 0;
                        viewSurfaceListener.controller.scheduleStart(surfaceState, viewSurfaceListener.playerId, currentGeneration);
                    }
                }
            }
        }
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    public final void createRenderView() {
        if (this.released) return;
        if (this.renderView != null) return;
        if (this.useTextureView) {
            VideoTextureView videoTextureView = new VideoTextureView(getContext());
            this.renderView = videoTextureView;
            videoTextureView.setAlpha(0.0f);
            // The texture view starts fully transparent and gets a ready callback stamped with the
            // current generation.
            videoTextureView.setSurfaceReadyCallback(new TextureSurfaceCallback(this, this.generation));
        } else {
            VideoSurfaceView videoSurfaceView = new VideoSurfaceView(getContext());
            this.renderView = videoSurfaceView;
            SurfaceCallback callback = new SurfaceCallback(this, this.generation);
            this.surfaceCallback = callback;
            videoSurfaceView.getHolder().addCallback(callback);
        }
        this.renderView.setClickable(false);
        // Sizing happens before addView, so a new SurfaceView has no layout params yet and the
        // gravity branch is skipped; the params passed to addView set CENTER instead.
        applyVideoSize(this.renderView);
        addView(this.renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public final void applyVideoSize(View view) {
        if (view instanceof VideoSurfaceView) {
            VideoSurfaceView videoSurfaceView = (VideoSurfaceView) view;
            int width = this.videoWidth;
            int height = this.videoHeight;
            // Work happens only when the size changes. For example, 0x0 to 1920x1080 sets the
            // fixed buffer size, while a change back to 0 only stores the new numbers and requests
            // layout.
            if (videoSurfaceView.videoWidth != width || videoSurfaceView.videoHeight != height) {
                videoSurfaceView.videoWidth = width;
                videoSurfaceView.videoHeight = height;
                if (width > 0 && height > 0) {
                    videoSurfaceView.getHolder().setFixedSize(width, height);
                    ViewGroup.LayoutParams layoutParams = videoSurfaceView.getLayoutParams();
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) layoutParams;
                        frameLayoutParams.gravity = Gravity.CENTER;
                        videoSurfaceView.setLayoutParams(frameLayoutParams);
                    }
                }
                videoSurfaceView.requestLayout();
            }
        } else if (view instanceof VideoTextureView) {
            ((VideoTextureView) view).setVideoSize(this.videoWidth, this.videoHeight);
        }
    }
}

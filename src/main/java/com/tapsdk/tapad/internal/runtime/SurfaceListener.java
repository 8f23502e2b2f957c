/*
 * The generation tells the receiver which render view the surface was made for.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/**
 * Receives the surface of a render view together with the generation it belongs to.
 */
public interface SurfaceListener {
    void onSurfaceReady(int generation, Surface surface);
}

/*
 * Installs a list of bundles with a Context, leaving out the ids in forcedEmbeddedIds.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import java.util.List;
import java.util.Set;

public interface BundleInstaller {
    void install(Context context, List bundles, Set forcedEmbeddedIds);
}

/*
 * Holds five values that are fixed once built. configPresent and bundlesPresent are separate
 * flags, apart from isEnabled and from the bundles list itself. bundles is a raw List, so the type
 * of its elements is not checked.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.List;
import java.util.Set;

/**
 * The runtime section of the remote config as BundleController reads it.
 */
public final class RuntimeConfig {
    public final boolean configPresent;
    public final boolean isEnabled;
    public final List bundles;
    public final Set<String> forcedEmbeddedIds;
    public final boolean bundlesPresent;

    public RuntimeConfig(boolean configPresent, boolean isEnabled, List bundles, Set<String> forcedEmbeddedIds, boolean bundlesPresent) {
        this.configPresent = configPresent;
        this.isEnabled = isEnabled;
        this.bundles = bundles;
        this.forcedEmbeddedIds = forcedEmbeddedIds;
        this.bundlesPresent = bundlesPresent;
    }
}

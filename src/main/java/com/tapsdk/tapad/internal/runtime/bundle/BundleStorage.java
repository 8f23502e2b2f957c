/*
 * Stores each id's current and previous versions under the keys id.current and id.previous in
 * preferences. A static answer is shared by all instances: the first call to resolve in this
 * process fixes it, and only clearProcessState frees it.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Installed bundle versions in the app's private preferences (0 when none), and the core
 * availability answer pinned for the life of the process.
 */
public final class BundleStorage {

    /**
     * Static, so every BundleStorage in the process shares it; null means nothing is pinned yet.
     */
    private static Boolean pinnedAvailability;

    public final SharedPreferences preferences;

    public BundleStorage(Context context) {
        this.preferences = context.getSharedPreferences("dirichlet_bundles", Context.MODE_PRIVATE);
    }

    public final long currentVersion(String id) {
        return preferences.getLong(id + ".current", 0L);
    }

    public final long previousVersion(String id) {
        return preferences.getLong(id + ".previous", 0L);
    }

    public final void setVersions(String id, long current, long previous) {
        // Both values go in one edit, so they are saved together; apply writes them without
        // blocking.
        preferences.edit().putLong(id + ".current", current).putLong(id + ".previous", previous).apply();
    }

    public final void remove(String id) {
        preferences.edit().remove(id + ".current").remove(id + ".previous").apply();
    }

    /** The first answer given in this process wins until clearProcessState. */
    public final boolean resolve(boolean available) {
        // Locks on the class, because the field it guards is static.
        synchronized (BundleStorage.class) {
            if (pinnedAvailability == null) {
                pinnedAvailability = available;
            }
            // For example, after resolve(false), a later resolve(true) still returns false.
            return pinnedAvailability;
        }
    }

    public final void clearProcessState() {
        synchronized (BundleStorage.class) {
            pinnedAvailability = null;
        }
    }
}

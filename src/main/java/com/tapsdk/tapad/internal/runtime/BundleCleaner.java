/*
 * Removes every trace of one bundle id: the files in its slot directory, the slot itself, the
 * pending download beside it and its stored versions.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.bundle.BundleSlots;
import com.tapsdk.tapad.internal.runtime.bundle.BundleStorage;

import java.io.File;

/**
 * Empties one bundle slot: its archives, its pending download and its stored versions.
 */
public final class BundleCleaner {
    public final Context context;
    public final String id;

    public BundleCleaner(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public final void clean() {
        File slotDir = BundleSlots.slotDir(context, id);
        // listFiles returns null when the slot is missing, so a slot that was never installed is
        // skipped without error.
        File[] files = slotDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // File.delete removes only an empty directory, which is why the files are deleted first.
        slotDir.delete();
        new File(slotDir.getParentFile(), id + ".drch").delete();
        // With the versions gone, currentVersion reads 0 again, so the next install treats any
        // version above 0 as newer.
        new BundleStorage(context).remove(id);
    }
}

/*
 * Holds the process-wide runtime: its engine handle, whether it is loaded, and three bundle-id
 * sets. onBundleInstalled marks bundles as pending, and load reads the core archive from the right
 * place. load then passes the bytes to DirichletEngine and records the handle it returns. Every
 * field is volatile, so readers on other threads see each update once it is written.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.bundle.BundleSlots;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * The loaded runtime. Core is loaded from its installed slot when it is pending, else from the
 * embedded copy in the assets; the engine turns the archive into the runtime handle.
 */
public final class DirichletRuntime {

    public static final String EMBEDDED_CORE_ASSET = "dirichlet/core.drch";

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built object.
     */
    public static volatile DirichletRuntime instance;

    public volatile boolean loaded;
    public volatile long handle;
    public volatile Set<String> loadedBundles = Collections.emptySet();
    public volatile Set<String> activeBundles = Collections.emptySet();
    public volatile Set<String> pendingBundles = Collections.emptySet();

    public static DirichletRuntime getInstance() {
        if (instance == null) {
            synchronized (DirichletRuntime.class) {
                if (instance == null) {
                    instance = new DirichletRuntime();
                }
            }
        }
        return instance;
    }

    public final void setActiveBundles(Set<String> bundles) {
        this.activeBundles = bundles;
    }

    public final void setPendingBundles(Set<String> bundles) {
        this.pendingBundles = bundles;
    }

    /** An installed bundle is pending: the next load takes it from its slot. */
    public final synchronized void onBundleInstalled(String id) {
        // Builds a new unmodifiable set instead of editing the old one, so readers of the volatile
        // field always see a whole set; adding an id twice leaves it unchanged.
        Set<String> pending = new LinkedHashSet<>(pendingBundles);
        pending.add(id);
        pendingBundles = Collections.unmodifiableSet(pending);
    }

    public final synchronized void load(Context context) throws IOException {
        byte[] archive;
        Source source;
        // Only a pending "core" sends load to the slot; installed bundles with other ids do not
        // change where the core comes from.
        if (pendingBundles.contains("core")) {
            File slotDir = BundleSlots.slotDir(context, "core");
            File current = new File(slotDir, "current.drch");
            // If current.drch is missing, previous.drch is used; if neither exists, opening it
            // throws an IOException, and handle and loaded stay as they were.
            source = Okio.source(current.isFile() ? current : new File(slotDir, "previous.drch"));
        } else {
            source = Okio.source(context.getAssets().open(EMBEDDED_CORE_ASSET));
        }
        try (BufferedSource in = Okio.buffer(source)) {
            archive = in.readByteArray();
        }
        handle = DirichletEngine.load(archive);
        // Records only "core" as loaded, whatever else is pending.
        loadedBundles = Collections.singleton("core");
        // Written after handle, so a thread that sees loaded as true also sees the new handle.
        loaded = true;
    }
}

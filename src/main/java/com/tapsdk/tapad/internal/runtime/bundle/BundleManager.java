/*
 * install works through the bundle list in order. Each bundle that is allowed and newer is
 * downloaded next to its slot, and any current.drch is moved to previous.drch. The download then
 * becomes current.drch. Only after the files are in place are the versions stored and the listener
 * told. The method is synchronized, so two installs never change slots at the same time.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Downloads and installs runtime bundles into their slots, keeping the replaced archive as
 * previous.drch.
 */
public final class BundleManager {

    public static volatile BundleManager instance;

    public final Context context;
    public final BundleStorage storage;

    public BundleManager(Context context) {
        this.context = context;
        this.storage = new BundleStorage(context);
    }

    /**
     * Installs each bundle that is not forced to its embedded copy and is newer than its slot,
     * then tells the listener its id. A failed download throws and leaves the slot as it was.
     */
    public final synchronized void install(List<BundleParser.Bundle> bundles, Set<String> forcedIds, Consumer<String> listener) {
        for (BundleParser.Bundle bundle : bundles) {
            // For example, with version 3 stored, a bundle of version 3 is skipped and one of
            // version 4 is installed; invalid and forced ids are always skipped.
            if (!BundleSlots.isValidId(bundle.id) || forcedIds.contains(bundle.id)
                || bundle.version <= storage.currentVersion(bundle.id)) {
                continue;
            }
            File slotDir = BundleSlots.slotDir(context, bundle.id);
            // The download sits beside the slot, not in it, so an unfinished download never takes
            // the name current.drch.
            File download = new File(slotDir.getParentFile(), bundle.id + ".drch");
            File current = new File(slotDir, "current.drch");
            // Kept as stored unless there is a current.drch to move.
            long previousVersion = storage.previousVersion(bundle.id);
            try {
                slotDir.mkdirs();
                try (InputStream in = new URL(bundle.url).openStream()) {
                    // REPLACE_EXISTING overwrites a download left over from an earlier try.
                    Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (current.isFile()) {
                    // The replaced archive becomes previous.drch, and its version becomes the
                    // previous version.
                    Files.move(current.toPath(), new File(slotDir, "previous.drch").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                    previousVersion = storage.currentVersion(bundle.id);
                }
                Files.move(download.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                download.delete();
                // The exception ends the loop, so the bundles after this one are not tried.
                throw new UncheckedIOException("bundle " + bundle.id + " failed to install", e);
            }
            // Written only after the file moves succeed.
            storage.setVersions(bundle.id, bundle.version, previousVersion);
            listener.accept(bundle.id);
        }
    }
}

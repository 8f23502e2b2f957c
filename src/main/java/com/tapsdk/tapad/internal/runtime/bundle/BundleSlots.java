/*
 * Maps bundle ids to slot directories and refuses ids that fail the pattern.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Each bundle id has a slot under files/dirichlet/bundles: the download lands in <id>.drch and the
 * installed archives are <id>/current.drch and <id>/previous.drch.
 */
public final class BundleSlots {

    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]+");

    /** Letters, digits, '_' and '-' only, so an id can never name a path outside its slot. */
    public static boolean isValidId(String id) {
        // The + needs at least one character, so an empty id is also refused.
        return id != null && VALID_ID.matcher(id).matches();
    }

    public static File bundlesDir(Context context) {
        // Resolved to its canonical form, so every slot path is built on the real location.
        return FileUtils.canonicalFile(new File(context.getFilesDir(), "dirichlet/bundles"));
    }

    public static File slotDir(Context context, String id) {
        if (!isValidId(id)) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        // For example, the id "core" gives the directory core inside the canonical bundles dir.
        return new File(bundlesDir(context), id);
    }
}

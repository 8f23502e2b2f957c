/*
 * Finds the cached copy of a media source and throws FileNotFoundException instead of returning a
 * file that is not there.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Cached copies of media sources live in the app's cache dir under video_cache, named by a
 * name-based UUID of the source.
 */
public final class CacheFiles {

    public static File getFile(String source) throws IOException {
        Context context = AppContextHolder.context;
        if (context == null || source == null) {
            throw new FileNotFoundException("no cache for " + source);
        }
        // nameUUIDFromBytes hashes the UTF-8 bytes, so the same source always maps to the same
        // file name, whatever characters it holds.
        String name = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
        File file = new File(new File(context.getCacheDir(), "video_cache"), name);
        // Both a missing file and a directory count as no copy.
        if (!file.isFile()) {
            throw new FileNotFoundException("no cached copy of " + source);
        }
        return file;
    }
}

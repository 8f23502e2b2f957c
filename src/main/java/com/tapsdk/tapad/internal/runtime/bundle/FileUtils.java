/*
 * Turns the IOException from getCanonicalFile into an unchecked one, so callers need not declare
 * it.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class FileUtils {

    /** The file with links and "." or ".." resolved, so callers can check where it really lies. */
    public static File canonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

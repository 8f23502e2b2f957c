package com.tapsdk.tapad.internal.runtime;

import java.util.zip.CRC32;

/**
 * STAND-IN for the runtime engine, a native library in the real product. It only turns an
 * archive into a non-zero handle (derived from its bytes) and refuses an empty archive.
 */
public final class DirichletEngine {

    public static long load(byte[] archive) {
        if (archive == null || archive.length == 0) {
            throw new IllegalArgumentException("empty runtime archive");
        }
        CRC32 crc = new CRC32();
        crc.update(archive);
        return (1L << 32) | crc.getValue();
    }
}

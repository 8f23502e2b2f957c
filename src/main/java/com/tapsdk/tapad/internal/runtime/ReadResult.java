/*
 * Pairs a byte array with a size, as WasmModule.read returns them.
 */
package com.tapsdk.tapad.internal.runtime;

public final class ReadResult {
    public final int size;
    public final byte[] bytes;

    public ReadResult(int size, byte[] bytes) {
        this.size = size;
        this.bytes = bytes;
    }
}

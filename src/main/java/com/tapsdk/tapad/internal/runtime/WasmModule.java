/*
 * Takes a module id and an instance id.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * A loaded module, handed in by the engine; read returns the data of one of its instances.
 */
public interface WasmModule {
    ReadResult read(int moduleId, int instanceId);
}

package com.tapsdk.tapad.internal.runtime;

/**
 * The engine's session of one instance; carried by WasmInstance only.
 */
public final class InstanceSession {
}

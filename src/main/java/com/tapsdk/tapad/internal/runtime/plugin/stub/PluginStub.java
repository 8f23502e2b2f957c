package com.tapsdk.tapad.internal.runtime.plugin.stub;

/**
 * The plugin side of one instance; carried by WasmInstance only.
 */
public final class PluginStub {
}

/*
 * Instances check isDisposed before they deliver anything to a listener.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * Observes one WasmInstance. Held weakly by the instance; a disposed listener is pruned.
 */
public interface InstanceListener {
    boolean isDisposed();

    void onInstanceRemoved();

    void onEvent(String first, String second);
}

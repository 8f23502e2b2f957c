/*
 * Told an event's two strings.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * Receives an instance's events after its listeners.
 */
public interface PluginEventSink {
    void onEvent(String first, String second);
}

/*
 * Records one loaded module instance: its ids, tag, name, plugin stub, event sink, weakly held
 * listeners, session and a cached copy of the module bytes. All mutable state is guarded by lock.
 * After release(), getters return null, isActive is false and loadData discards what it read. The
 * bytes are copied both on the way in and on the way out, so callers never share the cached array.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.PluginEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PluginStub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class WasmInstance {
    public final int id;
    public final int moduleId;
    public final WasmModule module;
    public final Object tag;
    public final String name;
    public final PluginStub stub;
    public final PluginEventSink eventSink;
    public final Object lock = new Object();
    public final ArrayList<WeakReference<InstanceListener>> listeners = new ArrayList<>();
    public InstanceSession session;
    public boolean released;
    public byte[] data;

    public WasmInstance(int id, int moduleId, WasmModule wasmModule, Object tag, String name, PluginStub pluginStub, PluginEventSink pluginEventSink) {
        this.id = id;
        this.moduleId = moduleId;
        this.module = wasmModule;
        this.tag = tag;
        this.name = name;
        this.stub = pluginStub;
        this.eventSink = pluginEventSink;
    }

    public final byte[] getData() {
        synchronized (this.lock) {
            if (this.released) return null;
            byte[] bytes = this.data;
            // Returns a fresh copy, so a caller that changes the result does not change the cache.
            if (bytes != null) return Arrays.copyOf(bytes, bytes.length);
            return null;
        }
    }

    // Only reads the module data off the main thread.
    public final void loadData() {
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        // The read runs outside the lock. If release happens meanwhile, the check below drops the
        // result.
        ReadResult result = this.module.read(this.moduleId, this.id);
        // An empty read leaves any earlier cached data unchanged.
        if (result.size > 0 && result.bytes.length != 0) {
            synchronized (this.lock) {
                if (this.released) return;
                byte[] bytes = result.bytes;
                this.data = Arrays.copyOf(bytes, bytes.length);
            }
        }
    }

    public final InstanceSession getSession() {
        synchronized (this.lock) {
            if (this.released) return null;
            return this.session;
        }
    }

    public final boolean isActive() {
        synchronized (this.lock) {
            return !this.released;
        }
    }

    public final void release() {
        synchronized (this.lock) {
            // Clearing the listeners means anything notified after release reaches nobody, which
            // is why the registry notifies before it calls release.
            this.released = true;
            this.session = null;
            this.data = null;
            this.listeners.clear();
        }
    }
}

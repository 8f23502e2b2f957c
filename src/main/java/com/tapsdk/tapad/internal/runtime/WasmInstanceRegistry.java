/*
 * Assigns ids to module instances and indexes them both by id and by module id, with the two maps
 * changed together under the registry lock. Listener lists are guarded by each instance's own
 * lock. Notifications copy the live listeners under that lock and call them after leaving it.
 * Listeners are held weakly, and cleared or disposed entries are pruned whenever a list is walked.
 * postEvent moves delivery to the main looper, and remove unlinks an instance, optionally
 * notifies, then releases it.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.runtime.plugin.PluginEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PluginStub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WasmInstanceRegistry {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final SparseArray<WasmInstance> instances = new SparseArray<>();
    public final SparseArray<List<Integer>> instanceIdsByModule = new SparseArray<>();
    public int nextId = 1;

    public static void notifyRemoved(WasmInstance wasmInstance) {
        if (wasmInstance == null) return;
        // Callbacks run on a copy after the lock is left, so a listener can add or remove
        // listeners, or block, without holding the instance lock. Unlike dispatchEvent, this
        // method does not check the released flag.
        ArrayList<InstanceListener> activeListeners = new ArrayList<>();
        synchronized (wasmInstance.lock) {
            Iterator<WeakReference<InstanceListener>> it = wasmInstance.listeners.iterator();
            while (it.hasNext()) {
                InstanceListener instanceListener = it.next().get();
                if (instanceListener == null || instanceListener.isDisposed()) {
                    it.remove();
                } else {
                    activeListeners.add(instanceListener);
                }
            }
        }
        int size = activeListeners.size();
        for (int i = 0; i < size; i++) {
            activeListeners.get(i).onInstanceRemoved();
        }
    }

    public static void dispatchEvent(WasmInstance wasmInstance, String first, String second) {
        ArrayList<InstanceListener> activeListeners = new ArrayList<>();
        PluginEventSink pluginEventSink;
        synchronized (wasmInstance.lock) {
            // Events for a released instance are dropped, which also covers an event posted before
            // the instance was removed.
            if (wasmInstance.released) return;
            pluginEventSink = wasmInstance.eventSink;
            Iterator<WeakReference<InstanceListener>> it = wasmInstance.listeners.iterator();
            while (it.hasNext()) {
                InstanceListener instanceListener = it.next().get();
                if (instanceListener == null || instanceListener.isDisposed()) {
                    it.remove();
                } else {
                    activeListeners.add(instanceListener);
                }
            }
        }
        int size = activeListeners.size();
        for (int i = 0; i < size; i++) {
            activeListeners.get(i).onEvent(first, second);
        }
        // The plugin sink receives the event after every listener has received it.
        if (pluginEventSink != null) {
            pluginEventSink.onEvent(first, second);
        }
    }

    /**
     * Creates an instance of the module under the next id and links it in both maps under the
     * registry lock.
     */
    public final WasmInstance register(int moduleId, WasmModule module, Object tag, String name, PluginStub stub, PluginEventSink eventSink) {
        synchronized (this.lock) {
            // Ids start at 1 and only increase, so this counter never hands out the same id twice.
            int id = this.nextId++;
            WasmInstance wasmInstance = new WasmInstance(id, moduleId, module, tag, name, stub, eventSink);
            this.instances.put(id, wasmInstance);
            // The per-module list is created on first use and removed again by remove() once it
            // becomes empty.
            List<Integer> list = this.instanceIdsByModule.get(moduleId);
            if (list == null) {
                list = new ArrayList<>();
                this.instanceIdsByModule.put(moduleId, list);
            }
            list.add(id);
            return wasmInstance;
        }
    }

    public final WasmInstance get(int id) {
        synchronized (this.lock) {
            return this.instances.get(id);
        }
    }

    public final WasmInstance remove(int id, boolean notify) {
        WasmInstance wasmInstance;
        synchronized (this.lock) {
            wasmInstance = this.instances.get(id);
            if (wasmInstance == null) return null;
            this.instances.remove(id);
            List<Integer> list = this.instanceIdsByModule.get(wasmInstance.moduleId);
            if (list != null) {
                // Walking backwards keeps the indices not yet visited valid as entries are
                // removed; null entries are dropped as well.
                for (int index = list.size() - 1; index >= 0; index--) {
                    Integer num = list.get(index);
                    if (num == null || num == id) {
                        list.remove(index);
                    }
                }
                if (list.isEmpty()) this.instanceIdsByModule.remove(wasmInstance.moduleId);
            }
        }
        // Notification runs outside the registry lock and before release(), because release clears
        // the listener list that notifyRemoved reads.
        if (notify) {
            notifyRemoved(wasmInstance);
        }
        wasmInstance.release();
        return wasmInstance;
    }

    public final WasmInstance getActive(int id) {
        WasmInstance wasmInstance = get(id);
        // An instance still in the map but already released counts as absent.
        if (wasmInstance != null && wasmInstance.isActive()) return wasmInstance;
        return null;
    }

    public final ArrayList<WasmInstance> getActiveByModule(int moduleId) {
        ArrayList<Integer> ids;
        synchronized (this.lock) {
            List<Integer> list = this.instanceIdsByModule.get(moduleId);
            if (list == null || list.isEmpty()) return new ArrayList<>();
            // Ids are copied under the lock and resolved outside it, so an instance removed in
            // between is simply skipped.
            ids = new ArrayList<>(list);
        }
        ArrayList<WasmInstance> result = new ArrayList<>(ids.size());
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            Integer num = ids.get(i);
            if (num != null) {
                WasmInstance wasmInstance = getActive(num);
                if (wasmInstance != null) result.add(wasmInstance);
            }
        }
        return result;
    }

    public final void addListener(int id, InstanceListener instanceListener) {
        WasmInstance wasmInstance = getActive(id);
        if (wasmInstance == null) return;
        synchronized (wasmInstance.lock) {
            if (wasmInstance.released) return;
            Iterator<WeakReference<InstanceListener>> it = wasmInstance.listeners.iterator();
            while (it.hasNext()) {
                InstanceListener existing = it.next().get();
                if (existing == null || existing.isDisposed()) {
                    it.remove();
                }
            }
            // Duplicates are not checked: a listener added twice is stored twice and receives
            // every event twice.
            wasmInstance.listeners.add(new WeakReference<>(instanceListener));
        }
    }

    public final void removeListener(int id, InstanceListener instanceListener) {
        // Uses get rather than getActive, so removal also works on a released instance. Every
        // entry identical to the listener is removed, along with cleared references.
        WasmInstance wasmInstance = get(id);
        if (wasmInstance == null) return;
        synchronized (wasmInstance.lock) {
            Iterator<WeakReference<InstanceListener>> it = wasmInstance.listeners.iterator();
            while (it.hasNext()) {
                InstanceListener existing = it.next().get();
                if (existing == null || existing == instanceListener) {
                    it.remove();
                }
            }
        }
    }

    public final boolean postEvent(int id, String first, String second) {
        WasmInstance wasmInstance = getActive(id);
        if (wasmInstance == null) return false;
        Runnable runnable = () -> dispatchEvent(wasmInstance, first, second);
        // On the main thread the event is delivered synchronously; from any other thread it is
        // posted. The method returns true in both cases, even if the instance is released before a
        // posted runnable runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
        return true;
    }
}

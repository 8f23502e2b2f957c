/*
 * Exercises WasmInstanceRegistry with a lambda module whose reads return the mutable reads field,
 * and with a sink and listeners that all log into events. register() always passes the same module
 * and sink, so instances differ only in module id. offMain runs a block on a new thread and joins
 * it, which reaches the paths that behave differently off the main thread.
 */
package com.tapsdk.tapad.internal.runtime

import android.os.Looper
import com.tapsdk.tapad.internal.runtime.plugin.PluginEventSink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WasmInstanceRegistryTest {
    private val registry = WasmInstanceRegistry()
    private val events = mutableListOf<String>()
    private var reads = ReadResult(3, byteArrayOf(1, 2, 3))
    private val module = WasmModule { _, _ -> reads }
    private val sink = PluginEventSink { first, second -> events += "sink $first $second" }

    /**
     * The disposed flag lets a test register a listener that should be dropped at the next event.
     */
    private inner class Listener(val name: String, var disposed: Boolean = false) : InstanceListener {
        override fun isDisposed() = disposed
        override fun onInstanceRemoved() { events += "$name removed" }
        override fun onEvent(first: String, second: String) { events += "$name $first $second" }
    }

    private fun register(moduleId: Int) = registry.register(moduleId, module, null, "instance", null, sink)

    private fun offMain(block: () -> Unit) = Thread(block).apply { start() }.join()

    @Test
    fun registersLooksUpAndRemovesWithNotification() {
        val a = register(1)
        val b = register(1)
        val c = register(2)
        // Ids count from 1 across all modules, and instances of a module are listed in
        // registration order.
        assertEquals(listOf(1, 2, 3), listOf(a.id, b.id, c.id))
        assertEquals(listOf(a, b), registry.getActiveByModule(1))
        val listener = Listener("a")
        registry.addListener(a.id, listener)

        // Passing true notifies the listeners. Removing c with false sends nothing, and emptying
        // module 2 drops its id entry entirely.
        assertEquals(a, registry.remove(a.id, true))
        assertEquals(listOf("a removed"), events)
        assertFalse(a.isActive)
        assertNull(registry.get(a.id))
        assertEquals(listOf(b), registry.getActiveByModule(1))
        registry.remove(c.id, false)
        assertNull(registry.instanceIdsByModule.get(2))
        assertTrue(registry.getActiveByModule(2).isEmpty())
    }

    @Test
    fun eventsReachLiveListenersBeforeTheSink() {
        val instance = register(1)
        val live = Listener("live")
        val disposed = Listener("disposed", disposed = true)
        registry.addListener(instance.id, live)
        registry.addListener(instance.id, disposed)

        // On the main thread, delivery happens at once: live listeners first, then the sink, and
        // the disposed listener is removed.
        assertTrue(registry.postEvent(instance.id, "click", "x"))
        assertEquals(listOf("live click x", "sink click x"), events)
        assertEquals(1, instance.listeners.size)

        // An event posted from another thread waits until the main looper runs.
        offMain { registry.postEvent(instance.id, "close", "y") }
        assertEquals(2, events.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("live close y", "sink close y"), events.drop(2))

        registry.remove(instance.id, false)
        WasmInstanceRegistry.dispatchEvent(instance, "late", "z")
        assertFalse(registry.postEvent(instance.id, "late", "z"))
        assertEquals(4, events.size)
    }

    @Test
    fun loadDataStoresACopyOffTheMainThreadOnly() {
        val instance = register(1)
        instance.loadData()
        assertNull(instance.data)

        offMain { instance.loadData() }
        // Changing the read buffer, and later the returned array, leaves the stored data intact.
        reads.bytes[0] = 9
        val data = instance.getData()
        assertArrayEquals(byteArrayOf(1, 2, 3), data)
        data[1] = 9
        assertArrayEquals(byteArrayOf(1, 2, 3), instance.getData())

        // An empty read keeps the previous data; after release, loading stores nothing.
        reads = ReadResult(0, ByteArray(0))
        offMain { instance.loadData() }
        assertArrayEquals(byteArrayOf(1, 2, 3), instance.getData())

        instance.release()
        reads = ReadResult(1, byteArrayOf(5))
        offMain { instance.loadData() }
        assertNull(instance.getData())
        assertNull(instance.data)
    }
}

/*
 * Robolectric tests of how BundleController picks, downloads and cleans runtime bundles. Each test
 * resets the singletons, remote config and per-process storage state, feeds runtime JSON in memory
 * or through saved preferences, and serves bundle bodies from a MockWebServer. The checks compare
 * the DirichletRuntime handle with DirichletEngine.load of the expected bytes, and inspect slot
 * files and BundleStorage versions.
 */
package com.tapsdk.tapad.internal.runtime

import android.app.Application
import com.tapsdk.tapad.internal.AppContextHolder
import com.tapsdk.tapad.internal.config.RemoteConfig
import com.tapsdk.tapad.internal.runtime.bundle.BundleManager
import com.tapsdk.tapad.internal.runtime.bundle.BundleStorage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class BundleControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val storage = BundleStorage(app)
    private val bundles = File(app.filesDir, "dirichlet/bundles")
    /**
     * The embedded core's bytes, so a handle can be checked against
     * DirichletEngine.load(embedded).
     */
    private val embedded = app.assets.open(DirichletRuntime.EMBEDDED_CORE_ASSET).readBytes()

    @Before
    fun setUp() {
        // Cleared so getInstance builds fresh objects and no test sees another test's state.
        BundleController.instance = null
        DirichletRuntime.instance = null
        BundleManager.instance = null
        RemoteConfig.current = RemoteConfig()
        storage.clearProcessState()
        AppContextHolder.context = app
    }

    @After
    fun tearDown() = server.shutdown()

    private fun config(json: String) {
        RemoteConfig.current.runtimeJson = json
    }

    private fun coreBundle(version: Int, body: String): String {
        server.enqueue(MockResponse().setBody(body))
        // One queued response serves one download; the config lists a single core bundle at that
        // version, pointing at the mock server.
        return """{"enabled":true,"bundles_present":true,"bundles":[{"id":"core","version":$version,"url":"${server.url("/core.drch")}"}]}"""
    }

    private fun slot(id: String, name: String, version: Long, previous: Long = 0) {
        File(bundles, id).mkdirs()
        // The file holds "<id> <name>"; setVersions records its current and previous versions.
        File(bundles, "$id/$name").writeText("$id $name")
        storage.setVersions(id, version, previous)
    }

    @Test
    fun withoutConfigTheEmbeddedCoreLoadsAndLaterCallsTakeTheFastPath() {
        assertTrue(BundleController.getInstance().initializeRuntime(null))
        val runtime = DirichletRuntime.getInstance()
        assertEquals(DirichletEngine.load(embedded), runtime.handle)
        // Planting 42 shows that the second call takes the fast path: it keeps the handle instead
        // of loading again.
        runtime.handle = 42
        assertTrue(BundleController.getInstance().initializeRuntime(app))
        assertEquals(42, runtime.handle)
    }

    @Test
    fun installedCoreIsLoadedFromDiskByTheNextInitialize() {
        config(coreBundle(2, "core v2"))
        assertTrue(BundleController.getInstance().initializeRuntime(app))
        // The first run still loads the embedded core, installs v2 to current.drch, marks it
        // pending and saves the config JSON to preferences.
        assertEquals(DirichletEngine.load(embedded), DirichletRuntime.getInstance().handle)
        assertEquals("core v2", File(bundles, "core/current.drch").readText())
        assertEquals(2, storage.currentVersion("core"))
        assertTrue("core" in DirichletRuntime.getInstance().pendingBundles)
        assertEquals("{\"enabled\"", app.getSharedPreferences("tapad_remote_config", 0).getString("runtime_json", "")!!.take(10))

        BundleController.getInstance().refreshRuntime(app)
        // A fresh controller loads v2 from disk; a single request in all shows that refresh didn't
        // download the same version again.
        assertTrue(BundleController().initializeRuntime(app))
        assertEquals(DirichletEngine.load("core v2".toByteArray()), DirichletRuntime.getInstance().handle)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun refreshRepublishesTheSetsAndInstallsANewerBundle() {
        config(coreBundle(2, "core v2"))
        BundleController.getInstance().initializeRuntime(app)
        // Adds force_embedded_bundle_ids ["ads"] to a v3 config; the refresh moves v2 to
        // previous.drch and installs v3 as current.
        config(coreBundle(3, "core v3").replace("\"bundles_present\"", "\"force_embedded_bundle_ids\":[\"ads\"],\"bundles_present\""))
        BundleController.getInstance().refreshRuntime(app)
        assertEquals(setOf("ads"), DirichletRuntime.getInstance().activeBundles)
        assertEquals("core v3", File(bundles, "core/current.drch").readText())
        assertEquals("core v2", File(bundles, "core/previous.drch").readText())
        assertEquals(listOf(3L, 2L), listOf(storage.currentVersion("core"), storage.previousVersion("core")))
    }

    @Test
    fun aDisabledConfigOrForcedIdsCleanThoseSlots() {
        slot("core", "current.drch", 5)
        // Saved by an earlier run; with no config in memory, initializeRuntime loads it.
        app.getSharedPreferences("tapad_remote_config", 0).edit().putString("runtime_json", """{"enabled":false}""").commit()
        // enabled:false removes the core slot and resets its version to 0.
        assertTrue(BundleController.getInstance().initializeRuntime(app))
        assertFalse(File(bundles, "core").exists())
        assertEquals(0, storage.currentVersion("core"))

        slot("ads", "current.drch", 1)
        slot("core", "current.drch", 5)
        // Ids are trimmed and deduplicated, and "../core" and "" are dropped, so only ads is
        // forced: its slot goes, while core's stays.
        config("""{"enabled":true,"force_embedded_bundle_ids":[" ads ","ads","../core",""]}""")
        BundleController.getInstance().refreshRuntime(app)
        assertEquals(setOf("ads"), BundleController.getInstance().activeBundles)
        assertFalse(File(bundles, "ads").exists())
        assertTrue(File(bundles, "core/current.drch").exists())
    }

    @Test
    fun coreAvailabilityFollowsCurrentThenPreviousAndTheirVersions() {
        fun available(): Boolean {
            storage.clearProcessState()
            return BundleController.isCoreBundleAvailable(app)
        }
        // No slot exists yet. Each available() clears process state first, so the answer is
        // computed anew; previous.drch with previous version 1 then counts.
        assertFalse(available())
        slot("core", "previous.drch", 0, previous = 1)
        assertTrue(available())
        storage.setVersions("core", 0, 0)
        assertFalse(available())
        slot("core", "current.drch", 2)
        assertTrue(available())
        assertTrue(File(bundles, "core/current.drch").delete())
        // current.drch is gone, and previous.drch still exists but its recorded version is 0 since
        // the last slot call, so nothing is available.
        assertFalse(available())
        slot("core", "current.drch", 2)
        // Without clearing process state, the last false answer is kept even though current.drch
        // is back.
        assertFalse("pinned for the process", BundleController.isCoreBundleAvailable(app))

        File(bundles, "core").deleteRecursively()
        val outside = File(app.filesDir, "elsewhere").apply { mkdirs() }
        Files.createSymbolicLink(File(bundles, "core").toPath(), outside.toPath())
        // A core slot that is a symlink leading outside the bundles directory is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { available() }
    }
}

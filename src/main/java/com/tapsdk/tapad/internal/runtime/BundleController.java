/*
 * Works out which runtime bundles are active and pending, and brings up DirichletRuntime from the
 * remote runtime JSON. initializeRuntime parses that JSON into a RuntimeConfig, derives the
 * forced-embedded set, and checks once whether a core bundle exists on disk. It then pushes the
 * active and pending sets to the runtime and loads it, then hands any remote bundles to the
 * installer. refreshRuntime repeats the parsing under its own lock and reinstalls, but it pushes
 * sets to the runtime only after initializeRuntime has set ready. The fields below are the state
 * both paths share.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManager;
import com.tapsdk.tapad.internal.runtime.bundle.BundleParser;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlots;
import com.tapsdk.tapad.internal.runtime.bundle.BundleStorage;
import com.tapsdk.tapad.internal.runtime.bundle.FileUtils;

public final class BundleController {

    /**
     * Lazily created by getInstance with double-checked locking; volatile so another thread never
     * sees a half-built controller.
     */
    public static volatile BundleController instance;
    /**
     * Receives the context, the parsed bundle list and the forced-embedded ids; the no-arg
     * constructor wires installBundles here.
     */
    public final BundleInstaller bundleInstaller;
    /**
     * Always isCoreBundleAvailable; initializeRuntime calls it at most once and caches the result.
     */
    public final AvailabilityChecker availabilityChecker;
    /**
     * Guarded by the monitor on this: once set, later initializeRuntime calls reuse coreAvailable
     * even if slot files change on disk.
     */
    public boolean checked;
    public boolean coreAvailable;
    /**
     * Guards loadWithFallback against overlapping runs; it is set back to false only when
     * preparing or installing throws.
     */
    public boolean loading;
    /**
     * True only after runtime.load left core loaded with a nonzero handle; refreshRuntime forwards
     * bundle sets to the runtime only while this holds.
     */
    public volatile boolean ready;
    /**
     * Starts as just "core" until a config pass replaces it with the forced-embedded set, which
     * may be empty.
     */
    public volatile Set<String> activeBundles = Collections.singleton("core");
    public volatile Set<String> pendingBundles = Collections.emptySet();
    /**
     * Serializes refreshRuntime calls; it is a different monitor from the one on this that guards
     * checked, coreAvailable and loading.
     */
    public final Object lock = new Object();

    /**
     * Falls back to AppContextHolder.context when the argument is null and prefers the application
     * context; returns null when neither exists, which callers treat as "stop here".
     */
    public static Context resolveContext(Context context) {
        Context resolved = context != null ? context : AppContextHolder.context;
        if (resolved == null) {
            return null;
        }
        Context app = resolved.getApplicationContext();
        return app != null ? app : resolved;
    }

    public BundleController() {
        this(BundleController::installBundles);
    }

    public BundleController(BundleInstaller bundleInstaller) {
        this.bundleInstaller = bundleInstaller;
        this.availabilityChecker = BundleController::isCoreBundleAvailable;
    }

    /**
     * The null check outside the synchronized block skips locking once the singleton exists; the
     * second check stops two racing threads from each creating one.
     */
    public static BundleController getInstance() {
        if (instance == null) {
            synchronized (BundleController.class) {
                if (instance == null) {
                    instance = new BundleController();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the shared BundleManager on first use with the application context, then installs;
     * each installed bundle is reported to DirichletRuntime.onBundleInstalled.
     */
    public static void installBundles(
        Context context,
        List bundles,
        Set forcedEmbeddedIds
    ) {
        if (BundleManager.instance == null) {
            synchronized (BundleManager.class) {
                if (BundleManager.instance == null) {
                    BundleManager.instance = new BundleManager(context.getApplicationContext());
                }
            }
        }
        BundleManager.instance
            .install(bundles, forcedEmbeddedIds, DirichletRuntime.getInstance()::onBundleInstalled);
    }

    public static void prepareBundles(Context context, Set<String> forcedEmbeddedIds) {
        // A null or empty set does nothing; otherwise a BundleCleaner is run for each id in
        // iteration order.
        if (forcedEmbeddedIds == null || forcedEmbeddedIds.isEmpty()) {
            return;
        }
        for (String id : forcedEmbeddedIds) {
            new BundleCleaner(context, id).clean();
        }
    }

    /**
     * Answers whether a core bundle file is present, checking current.drch first and previous.drch
     * second, and passing the result through storage.resolve. Path checks throw instead of
     * returning; initializeRuntime catches those and treats them as unavailable.
     */
    public static boolean isCoreBundleAvailable(Context context) {
        Context applicationContext = context.getApplicationContext();
        BundleStorage storage = new BundleStorage(applicationContext == null
            ? context
            : applicationContext);
        if (!BundleSlots.isValidId("core")) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        File filesDir = context.getApplicationContext().getFilesDir();
        // Each path goes through FileUtils.canonicalFile before the parent comparisons, so the
        // slot directory and archive must sit directly inside bundlesDir.
        File bundlesDir = FileUtils.canonicalFile(new File(filesDir, "dirichlet/bundles"));
        File slotDir = FileUtils.canonicalFile(new File(bundlesDir, "core"));
        File slotArchive = FileUtils.canonicalFile(new File(bundlesDir, "core.drch"));
        // Refuse slot paths that resolve outside the private bundle directory.
        if (!bundlesDir.equals(slotDir.getParentFile()) || !bundlesDir.equals(slotArchive.getParentFile())) {
            throw new IllegalArgumentException("bundle slot escaped private bundle directory");
        }
        boolean available;
        // A recorded current version above zero with an existing current.drch returns at once, and
        // the previous slot is never looked at.
        if (storage.currentVersion("core") > 0L) {
            File current = FileUtils.canonicalFile(new File(slotDir, "current.drch"));
            if (!slotDir.equals(current.getParentFile())) {
                throw new IllegalStateException("bundle slot escaped slot root");
            }
            if (current.isFile()) {
                return storage.resolve(true);
            }
        }
        // Reached when there is no usable current slot; the previous slot counts only if its
        // version is recorded above zero and its file exists.
        if (storage.previousVersion("core") > 0L) {
            File previous = FileUtils.canonicalFile(new File(slotDir, "previous.drch"));
            if (!slotDir.equals(previous.getParentFile())) {
                throw new IllegalStateException("bundle slot escaped slot root");
            }
            available = previous.isFile();
        } else {
            available = false;
        }
        return storage.resolve(available);
    }

    /**
     * Prepares forced-embedded bundles and then installs the remote ones; a second call while
     * loading is true returns without work.
     */
    public final void loadWithFallback(
        Context context,
        RuntimeConfig runtimeConfig,
        Set<String> forcedEmbeddedIds
    ) {
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        try {
            prepareBundles(context, forcedEmbeddedIds);
            // With bundles_present false or an empty list there is nothing to install, and loading
            // stays true.
            if (!runtimeConfig.bundlesPresent || runtimeConfig.bundles.isEmpty()) {
                return;
            }
            bundleInstaller.install(context, runtimeConfig.bundles, forcedEmbeddedIds);
        } catch (Throwable error) {
            synchronized (this) {
                loading = false;
            }
        }
    }

    /**
     * Re-reads the runtime config under lock: it clears per-process storage state, recomputes
     * activeBundles, cleans forced ids and reinstalls remote bundles. It never loads the runtime
     * itself.
     */
    public final void refreshRuntime(Context context) {
        synchronized (lock) {
            Context storageContext = resolveContext(context);
            if (storageContext != null) {
                Context applicationContext = storageContext.getApplicationContext();
                new BundleStorage(applicationContext != null ? applicationContext
                    : storageContext).clearProcessState();
            }
            JSONObject object;
            try {
                // Unparsable or absent JSON becomes an empty object, which the next check treats
                // as "no config".
                object = new JSONObject(RemoteConfig.current.runtimeJson);
            } catch (Throwable error) {
                object = new JSONObject();
            }
            RuntimeConfig runtimeConfig;
            // Without an "enabled" key the config counts as absent: not enabled, no bundles, no
            // forced ids.
            if (!object.has("enabled")) {
                runtimeConfig = new RuntimeConfig(false, false, Collections.emptyList(),
                    Collections.<String>emptySet(), false);
            } else {
                JSONArray bundlesArray = object.optJSONArray("bundles");
                // A missing "bundles" array is parsed as "[]", giving an empty list rather than
                // null.
                List bundles = BundleParser.parse(bundlesArray == null ? "[]" : bundlesArray.toString());
                Set<String> ids = new LinkedHashSet<>();
                JSONArray idsArray = object.optJSONArray("force_embedded_bundle_ids");
                if (idsArray != null) {
                    for (int i = 0; i < idsArray.length(); i++) {
                        // Ids are trimmed and dropped unless BundleSlots.isValidId accepts them;
                        // the LinkedHashSet keeps first-seen order and drops repeats, so [" a ",
                        // "a"] yields {"a"} when "a" is valid.
                        String id = idsArray.optString(i, "").trim();
                        if (BundleSlots.isValidId(id)) {
                            ids.add(id);
                        }
                    }
                }
                runtimeConfig = new RuntimeConfig(true, object.optBoolean("enabled", false), bundles,
                    ids.isEmpty() ? Collections.<String>emptySet() : Collections.unmodifiableSet(ids),
                    object.optBoolean("bundles_present", false));
            }
            Context resolved = resolveContext(context);
            Set<String> forced = new LinkedHashSet<>();
            forced.addAll(runtimeConfig.forcedEmbeddedIds);
            // A present but disabled config forces "core" in as well; for example, enabled false
            // with ids ["x"] gives forced {"x", "core"}.
            if (runtimeConfig.configPresent && !runtimeConfig.isEnabled) {
                forced.add("core");
            }
            if (forced.isEmpty()) {
                forced = Collections.emptySet();
            } else {
                forced = Collections.unmodifiableSet(forced);
            }
            // activeBundles is updated before the null-context return, so the sets change even
            // when nothing else can run.
            activeBundles = forced;
            if (resolved == null) {
                return;
            }
            try {
                // Before initializeRuntime has loaded core, the runtime is not touched here.
                if (ready) {
                    DirichletRuntime.getInstance().setActiveBundles(forced);
                    DirichletRuntime.getInstance().setPendingBundles(pendingBundles);
                }
                // Without a config nothing is cleaned or installed.
                if (!runtimeConfig.configPresent) {
                    return;
                }
                // When disabled, the forced ids, which now include core, are cleaned and no
                // install happens.
                if (!runtimeConfig.isEnabled) {
                    prepareBundles(resolved, forced);
                    return;
                }
                prepareBundles(resolved, forced);
                // Installation calls the installer directly, so the loading flag used by
                // loadWithFallback is not consulted here.
                if (runtimeConfig.bundlesPresent && !runtimeConfig.bundles.isEmpty()) {
                    bundleInstaller.install(resolved, runtimeConfig.bundles, forced);
                }
            } catch (Throwable error) {
                // Refresh failures are ignored.
            }
        }
    }

    /**
     * Returns true only when the runtime ends up with core loaded. A fast path re-pushes the
     * bundle sets when that is already so; otherwise it parses the config, checks core
     * availability, loads, and installs remote bundles.
     */
    public final boolean initializeRuntime(Context context) {
        Context configContext = resolveContext(context);
        if (configContext != null) {
            // Applying remote config first means runtimeJson below reflects the latest values for
            // this context.
            RemoteConfig.current.apply(configContext);
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Already loaded: only the current active and pending sets are forwarded, and no config is
        // reparsed.
        if (ready
            && runtime.loaded
            && runtime.handle != 0L
            && runtime.loadedBundles.contains("core")) {
            runtime.setActiveBundles(activeBundles);
            runtime.setPendingBundles(pendingBundles);
            return true;
        }

        Context resolved = resolveContext(context);
        if (resolved == null) {
            return false;
        }

        JSONObject object;
        try {
            object = new JSONObject(RemoteConfig.current.runtimeJson);
        } catch (Throwable error) {
            object = new JSONObject();
        }
        RuntimeConfig runtimeConfig;
        if (!object.has("enabled")) {
            runtimeConfig = new RuntimeConfig(false, false, Collections.emptyList(),
                Collections.<String>emptySet(), false);
        } else {
            JSONArray bundlesArray = object.optJSONArray("bundles");
            List bundles = BundleParser.parse(bundlesArray == null ? "[]" : bundlesArray.toString());
            Set<String> ids = new LinkedHashSet<>();
            JSONArray idsArray = object.optJSONArray("force_embedded_bundle_ids");
            if (idsArray != null) {
                for (int i = 0; i < idsArray.length(); i++) {
                    String id = idsArray.optString(i, "").trim();
                    if (BundleSlots.isValidId(id)) {
                        ids.add(id);
                    }
                }
            }
            runtimeConfig = new RuntimeConfig(true, object.optBoolean("enabled", false), bundles,
                ids.isEmpty() ? Collections.<String>emptySet() : Collections.unmodifiableSet(ids),
                object.optBoolean("bundles_present", false));
        }
        Set<String> forcedEmbeddedIds = new LinkedHashSet<>();
        forcedEmbeddedIds.addAll(runtimeConfig.forcedEmbeddedIds);
        if (runtimeConfig.configPresent && !runtimeConfig.isEnabled) {
            forcedEmbeddedIds.add("core");
        }
        if (forcedEmbeddedIds.isEmpty()) {
            forcedEmbeddedIds = Collections.emptySet();
        } else {
            forcedEmbeddedIds = Collections.unmodifiableSet(forcedEmbeddedIds);
        }
        activeBundles = forcedEmbeddedIds;

        boolean canUseCore;
        // The availability check runs once per controller; any throwable from it, including the
        // path checks, caches false.
        synchronized (this) {
            if (checked) {
                canUseCore = coreAvailable;
            } else {
                try {
                    coreAvailable = availabilityChecker.check(resolved);
                } catch (Throwable error) {
                    coreAvailable = false;
                }
                checked = true;
                canUseCore = coreAvailable;
            }
        }

        // Core is pending only when it is on disk and not forced embedded; for example, canUseCore
        // true with forced {"x"} gives pending {"core"}, while forced {"core"} gives an empty set.
        pendingBundles = canUseCore
            && !forcedEmbeddedIds.contains("core")
            ? Collections.singleton("core")
            : Collections.emptySet();
        // A disabled config cleans the forced ids, core included, before the runtime loads.
        if (runtimeConfig.configPresent && !runtimeConfig.isEnabled) {
            prepareBundles(resolved, forcedEmbeddedIds);
        }

        boolean coreLoaded;
        try {
            // The sets are pushed before load so that load sees them.
            runtime.setActiveBundles(forcedEmbeddedIds);
            runtime.setPendingBundles(pendingBundles);
            runtime.load(resolved);
            // ready is true only when the runtime reports it is loaded, has a nonzero handle and
            // lists core.
            coreLoaded = runtime.loaded
                && runtime.handle != 0L
                && runtime.loadedBundles.contains("core");
            ready = coreLoaded;
        } catch (Throwable error) {
            // Even when load throws, an enabled config still tries to install remote bundles
            // before this returns false.
            if (runtimeConfig.configPresent && runtimeConfig.isEnabled) {
                loadWithFallback(resolved, runtimeConfig, forcedEmbeddedIds);
            }
            return false;
        }

        // Installation after a normal load runs whether or not core loaded; the return value
        // reflects only the load.
        if (runtimeConfig.configPresent && runtimeConfig.isEnabled) {
            loadWithFallback(resolved, runtimeConfig, forcedEmbeddedIds);
        }
        return coreLoaded;
    }
}

/*
 * Shares one current RemoteConfig across threads and, through apply, keeps its runtimeJson in step
 * with the app's private preferences.
 */
package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The remote configuration as last received; runtimeJson is the runtime section as JSON text.
 */
public final class RemoteConfig {

    public static volatile RemoteConfig current = new RemoteConfig();

    public volatile String runtimeJson;

    /**
     * Keeps the app's saved copy in step: a config in memory is saved, and with none in memory the
     * saved one is loaded.
     */
    public final synchronized void apply(Context context) {
        SharedPreferences preferences =
            context.getSharedPreferences("tapad_remote_config", Context.MODE_PRIVATE);
        // A non-null value always wins and overwrites the saved copy; only a null value is loaded
        // from preferences, and it stays null if nothing was saved.
        if (runtimeJson != null) {
            preferences.edit().putString("runtime_json", runtimeJson).apply();
        } else {
            runtimeJson = preferences.getString("runtime_json", null);
        }
    }
}

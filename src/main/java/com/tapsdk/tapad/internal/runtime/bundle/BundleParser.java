/*
 * Reads bundle entries from JSON text and never throws on malformed JSON.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BundleParser {

    public static final class Bundle {
        public final String id;
        public final long version;
        public final String url;

        public Bundle(String id, long version, String url) {
            this.id = id;
            this.version = version;
            this.url = url;
        }
    }

    /** A JSON array of {id, version, url}; entries that are not objects are skipped. */
    public static List<Bundle> parse(String json) {
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            // Malformed JSON yields an empty list, not an error.
            return Collections.emptyList();
        }
        List<Bundle> bundles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                // A missing version reads as 0, which is never above a stored version, so
                // BundleManager skips that entry; a missing id fails isValidId.
                bundles.add(new Bundle(object.optString("id", ""), object.optLong("version", 0L),
                    object.optString("url", "")));
            }
        }
        return bundles;
    }
}

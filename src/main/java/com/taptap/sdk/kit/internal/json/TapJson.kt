/*
 * Holds one shared Json instance, so all callers serialize with the same settings.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    /** Writes default values too, so fields such as a status that keep their default are sent. */
    val json = Json { encodeDefaults = true }
}

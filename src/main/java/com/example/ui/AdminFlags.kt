package com.example.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** Feature toggles stored as {"<feature_key>": bool}. A missing key or an
 *  unset object yields the default, which is true unless given. */
object AdminFlags {
    /**
     * Held in Compose state, so assigning a new object recomposes every reader of on().
     */
    var presentation by mutableStateOf<JSONObject?>(null)
    fun on(key: String, default: Boolean = true): Boolean {
        // A null object returns the caller's default for every key.
        val p = presentation ?: return default
        return p.optBoolean(key, default)
    }
}

/*
 * Keeps the auth session, snapshot and license token encrypted in SharedPreferences. Each one is
 * sealed with "session:" plus its key as the cipher's second argument. A value that fails to
 * decrypt or parse reads as null instead of throwing. All writes use apply, so they finish
 * asynchronously.
 */
package com.example.data

import android.content.Context
import org.json.JSONObject

class SecureSessionStore(context: Context, private val cipher: PayloadCipher = RouterPayloadCipher()) {
    private val prefs = context.getSharedPreferences("kawar_secure_session_v1", Context.MODE_PRIVATE)

    private fun read(key: String): String? = prefs.getString(key, null)?.let {
        runCatching { cipher.open(it, "session:$key") }.getOrNull()
    }

    private fun write(key: String, value: String?) {
        prefs.edit().apply {
            // A null value removes the entry instead of storing it.
            if (value == null) remove(key) else putString(key, cipher.seal(value, "session:$key"))
        }.apply()
    }

    var authSession: JSONObject?
        get() = read("auth")?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) = write("auth", value?.toString())

    var snapshot: JSONObject?
        get() = read("snapshot")?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) = write("snapshot", value?.toString())

    var licenseToken: String?
        get() = read("license")
        set(value) = write("license", value)

    /**
     * Stored in plaintext, and clear leaves it untouched.
     */
    var maxSeenTime: Long
        get() = prefs.getLong("max_seen_time", 0L)
        set(value) = prefs.edit().putLong("max_seen_time", value).apply()

    fun clear() = prefs.edit().remove("auth").remove("snapshot").remove("license").apply()
}

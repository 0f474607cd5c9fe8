/*
 * Stores each owner and router pair's sales points as an encrypted JSON array in
 * SharedPreferences. The key is a SHA-256 hex digest of owner and router, and that same key is the
 * cipher's second argument. load decrypts the entry, or re-saves a plaintext entry in encrypted
 * form. save checks every point before writing.
 */
package com.example.data

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SalesPointRepository(
    context: Context,
    private val cipher: PayloadCipher = RouterPayloadCipher(),
) {
    private val prefs = context.getSharedPreferences("kawar_sales_points", Context.MODE_PRIVATE)

    /**
     * The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same input.
     */
    private fun key(owner: String, router: String): String {
        val raw = "${owner}\u0000$router".toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }
    }

    fun load(owner: String, router: String): List<SalesPoint> {
        val storageKey = key(owner, router)
        val stored = prefs.getString(storageKey, null) ?: return emptyList()
        // Values without the enc:v1: prefix are parsed as plaintext JSON.
        val source = if (stored.startsWith("enc:v1:")) cipher.open(stored.removePrefix("enc:v1:"), storageKey) else stored
        val array = JSONArray(source)
        // Plaintext entries are re-saved encrypted
        if (!stored.startsWith("enc:v1:")) check(prefs.edit().putString(storageKey, "enc:v1:${cipher.seal(source, storageKey)}").commit())
        // Entries without archived load as false, but a missing id, name or location throws
        // JSONException.
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            SalesPoint(item.getString("id"), item.getString("name"), item.getString("location"), item.optBoolean("archived"))
        }
    }

    fun save(owner: String, router: String, points: List<SalesPoint>) {
        // Blank owner or router, or more than 100 points, throws IllegalArgumentException.
        require(owner.isNotBlank() && router.isNotBlank() && points.size <= 100)
        val array = JSONArray()
        points.forEach { point ->
            require(point.name.isNotBlank() && point.name.length <= 60 && point.location.length <= 80)
            // A non-UUID id throws here, so nothing is written.
            UUID.fromString(point.id)
            array.put(JSONObject().put("id", point.id).put("name", point.name).put("location", point.location).put("archived", point.archived))
        }
        val storageKey = key(owner, router)
        // commit writes synchronously, and a failed write throws IllegalStateException.
        check(prefs.edit().putString(storageKey, "enc:v1:${cipher.seal(array.toString(), storageKey)}").commit()) { "Enregistrement du point de vente impossible." }
    }
}

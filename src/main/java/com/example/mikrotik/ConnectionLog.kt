/*
 * Keeps the 30 most recent connection attempts as JSON strings. Once init has run they persist in
 * private SharedPreferences, and they are also mirrored in an in-memory deque that serves before
 * then. add and recent are synchronized on the object, and each reads the stored list first, using
 * memory only when nothing is stored.
 */
package com.example.mikrotik

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Persistent bounded log of connection attempts. */
object ConnectionLog {
    @Volatile private var prefs: SharedPreferences? = null
    private val memory = ArrayDeque<String>()

    fun init(context: Context) {
        // Uses the application context so the singleton never holds an Activity.
        prefs = context.applicationContext.getSharedPreferences("kawar_connection_log", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun add(host: String, port: Int, protocol: String, stage: String, ok: Boolean, detail: String) {
        val entry = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("host", host)
            .put("port", port)
            .put("protocol", protocol)
            .put("stage", stage)
            .put("ok", ok)
            .put("detail", detail.replace(Regex("password=\\S+"), "password=***").take(300))
            .toString()
        val values = prefs?.getString("log", null)?.let { encoded ->
            JSONArray(encoded).let { array -> List(array.length()) { array.getString(it) } }
        } ?: memory.toList()
        // Appending a 31st entry drops the oldest one, which keeps the list at 30.
        val updated = (values + entry).takeLast(30)
        memory.clear(); memory.addAll(updated)
        prefs?.edit()?.putString("log", JSONArray(updated).toString())?.apply()
    }

    @Synchronized
    fun recent(): List<String> {
        val values = prefs?.getString("log", null)?.let { encoded ->
            JSONArray(encoded).let { array -> List(array.length()) { array.getString(it) } }
        } ?: memory.toList()
        return values.map { line ->
            val item = JSONObject(line)
            val stamp = SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE)
                .format(Date(item.getLong("at")))
            val mark = if (item.getBoolean("ok")) "✓" else "✗"
            "$stamp $mark ${item.getString("protocol")} ${item.getString("host")}:${item.getInt("port")} · ${item.getString("stage")} · ${item.getString("detail")}"
        }
    }
}

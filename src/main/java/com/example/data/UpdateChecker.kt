/*
 * Fetches release metadata on the IO dispatcher and turns it into AppUpdateInfo through parse. The
 * request goes to the CentralRepository api when it is enabled, or to the fixed URL otherwise. A
 * non-200 reply, any thrown exception or a payload that parse rejects all yield null. Callers
 * therefore see null both for "no update" and for failure.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URI
import java.net.URL
import java.net.HttpURLConnection

object UpdateChecker {
    private const val UPDATE_URL = "https://updates.example/version.json"

    suspend fun checkUpdate(context: Context): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val url = if (CentralRepository.enabled)
                URL("${CentralRepository.api}/release")
            else URL(UPDATE_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch and returns
            // null.
            connection.instanceFollowRedirects = false
            try {
                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    parse(JSONObject(response))
                } else null
            } finally {
                // Runs whether reading succeeds or throws, before the outer catch sees any error.
                connection.disconnect()
            }
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /** Validates both release payload shapes and fails closed on malformed or unsafe data. */
    fun parse(json: JSONObject): AppUpdateInfo? {
        // Only an explicit false stops here; a missing "available" key lets parsing continue.
        if (json.has("available") && !json.optBoolean("available")) return null
        // The presence of "versionCode" selects the camelCase key set; otherwise every field is
        // read from snake_case keys such as "latest_version_code".
        val fromWorker = json.has("versionCode")
        val versionCode = json.optInt(if (fromWorker) "versionCode" else "latest_version_code", 0)
        val minCode = json.optInt(if (fromWorker) "minRequiredVersionCode" else "min_required_version_code", 0)
        val apk = json.optString(if (fromWorker) "apkUrl" else "apk_url")
        // A string that URI cannot parse ends parsing with null.
        val safeApk = runCatching { URI(apk) }.getOrNull() ?: return null
        // The APK link needs https, a non-blank host and no user info. Versions must satisfy 1 ≤
        // versionCode and 0 ≤ minCode ≤ versionCode; for example, versionCode 10 with minCode 12
        // is rejected.
        if (safeApk.scheme != "https" || safeApk.host.isNullOrBlank() || safeApk.userInfo != null ||
            versionCode < 1 || minCode !in 0..versionCode
        ) return null
        val notesJson = json.optJSONArray(if (fromWorker) "notes" else "release_notes")
        return AppUpdateInfo(
            latestVersionName = json.optString(if (fromWorker) "versionName" else "latest_version_name"),
            latestVersionCode = versionCode,
            minRequiredVersionCode = minCode,
            isForceUpdate = minCode > 31,
            apkUrl = apk,
            releaseNotes = notesJson?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
        )
    }
}

/*
 * Sends an authenticated JSON request to the central API host and returns the raw response text.
 * The request carries a bearer token, fixed accept and trial headers, and a hashed device header
 * when an Android id is available. The call runs with the repository's client through OkHttp's
 * blocking execute(). After the body is read, it checks that the repository's current uid still
 * equals the caller's uid. A failed status becomes HttpFailure with the sanitized server error, or
 * with a French fallback picked by status code.
 */
package com.example.data

import android.provider.Settings
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Authenticated Trial request that always targets the central Worker host. */
internal suspend fun rawRequest(path: String, token: String, repository: CentralRepository, method: String = "GET", body: JSONObject? = null, uid: String): String {
        val requestBuilder = Request.Builder()
            .url("${CentralRepository.api}$path")
            .header("Authorization", "Bearer $token").header("Accept", "application/json")
            .header("X-Kawar-Trial", "manual")
        // Only a salted SHA-256 hash of the device id is sent, never the raw id.
        Settings.Secure.getString(repository.context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }?.let { id ->
            val digest = MessageDigest.getInstance("SHA-256").digest("kawar-trial-v1:$id".toByteArray())
            // Each digest byte is masked to 0..255 and written as two lowercase hex digits, so the
            // header is always 64 characters.
            requestBuilder.header("X-Kawar-Device", digest.joinToString("") { "%02x".format(it.toInt() and 0xff) })
        }
        // POST and PUT always get a body, an empty JSON object when none is given; other non-GET
        // methods get one only when body is non-null, and GET never does.
        if (method != "GET") requestBuilder.method(method, if (body != null || method == "POST" || method == "PUT") (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()) else null)
        repository.client.newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The check runs before the status is examined, so a reply that arrives after an
            // account switch throws IllegalStateException even when it succeeded.
            check(repository.currentUid == uid) { "La session a changé." }
            if (!response.isSuccessful) {
                // When the error text is unreadable or sanitize yields null, the status code
                // decides the message, for example 503 falls into the 500..599 branch.
                val message = NetworkSafety.sanitize(runCatching { JSONObject(text).optString("error") }.getOrNull()) ?: when (response.code) {
                    401 -> "Votre session a expiré. Reconnectez-vous."
                    429 -> "Trop de requêtes. Patientez une minute puis réessayez."
                    in 500..599 -> "Le service KAWAR CONNECT+ est momentanément indisponible. Réessayez dans quelques instants."
                    else -> "La demande n’a pas pu aboutir. Réessayez."
                }
                throw CentralRepository.HttpFailure(response.code, message)
            }
            return text
        }
}

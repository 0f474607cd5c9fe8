/*
 * Asks the central API to start account recovery for the trimmed email address. The request has no
 * authorization header and no session check, and success returns nothing.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun CentralRepository.resetPassword(email: String) {
        // execute() blocks, so the whole call is moved onto the IO dispatcher.
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("email", email.trim()).toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${CentralRepository.api}/account/recovery-request")
                .header("Accept", "application/json")
                .post(payload).build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A sanitized server error wins; otherwise 429 gets the wait-an-hour text and
                    // every other failure the generic one.
                    val message = NetworkSafety.sanitize(runCatching { JSONObject(text).optString("error") }.getOrNull()) ?: if (response.code == 429) "Trop de demandes pour cette adresse. Patientez une heure puis réessayez." else "Service de réinitialisation momentanément indisponible. Réessayez dans quelques minutes."
                    throw CentralRepository.HttpFailure(response.code, message)
                }
            }
        }
}

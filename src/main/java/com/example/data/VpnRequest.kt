/*
 * Posts a JSON body to an action path on the VPN API host with a bearer token and returns the
 * parsed JSON reply. It uses OkHttp's blocking execute() on the repository's client. The session
 * uid is checked before the body is read, so a reply for a previous account is dropped unparsed.
 * Failures are mapped from the server's error code to fixed French messages and thrown as
 * HttpFailure with the HTTP status. Server text itself never reaches the message.
 */
package com.example.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun vpnRequest(action: String, token: String, body: JSONObject, repository: CentralRepository, uid: String): JSONObject {
        val request = Request.Builder()
            .url("${CentralRepository.vpnApi}/$action")
            .header("Authorization", "Bearer $token").header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        repository.client.newCall(request).execute().use { response ->
            check(repository.currentUid == uid) { "La session a changé." }
            // An empty body or one that is not a JSON object becomes an empty JSONObject, so a
            // successful call can return {} and a failed one falls to the generic message.
            val value = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                // optString gives an empty string when there is no error key, which lands in the
                // else branch like any unknown code.
                val message = when (value.optString("error")) {
                    "TOO_MANY_PHONES" -> "Ce routeur a déjà 6 téléphones connectés en même temps. Déconnectez-en un puis réessayez."
                    "KEY_IN_USE" -> "Ce téléphone est déjà relié à un autre routeur. Déconnectez-le d'abord."
                    "ENROLL_FIRST" -> "Préparez d'abord le code de connexion du routeur."
                    "CAPACITY_REACHED" -> "La capacité VPN est atteinte. Écrivez-nous sur WhatsApp : nous l'augmentons."
                    "ACCESS_DENIED" -> "Vérifiez votre abonnement et l'autorisation de ce routeur."
                    "RATE_LIMIT", "BUSY" -> "Beaucoup de connexions VPN en ce moment. Réessayez dans quelques secondes."
                    "ROUTEROS_7_REQUIRED" -> "La passerelle RouterOS 6 n'est pas encore activée sur le serveur. Utilisez un MikroTik RouterOS 7 ou écrivez-nous sur WhatsApp."
                    "ROUTEROS_MISMATCH" -> "Ce routeur est déjà enregistré avec l'autre version de RouterOS. Retirez l'ancien tunnel puis écrivez-nous sur WhatsApp."
                    "OWNER_ONLY" -> "Seul le propriétaire du routeur peut installer ou réinstaller le VPN."
                    "RECONNECT_REQUIRED" -> "Le bail VPN a expiré. Reconnectez le tunnel."
                    "OTHER_PHONE" -> "Un autre téléphone utilise ce tunnel. Déconnectez-le ou attendez cinq minutes."
                    "UPDATE_APP" -> "Mettez l'application à jour pour utiliser un accès partagé."
                    else -> "Service VPN momentanément indisponible. Réessayez dans quelques instants."
                }
                // The status code is kept beside the message, so callers can tell, for example, a
                // 429 from a 403 even when both carry the same text.
                throw CentralRepository.HttpFailure(response.code, message)
            }
            return value
        }
}

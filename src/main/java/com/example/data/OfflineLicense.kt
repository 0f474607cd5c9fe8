/*
 * Verifies a signed offline license token and decides whether the device may keep working without
 * a connection. verify checks an ECDSA signature over the token's first dot-separated part, then
 * parses that part as JSON. The getters read this JSON on every call. refusal compares them with
 * OfflineClock's rollback-resistant time and returns a French refusal text, or null when access is
 * allowed.
 */
package com.example.data

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class OfflineLicense private constructor(
    val token: String,
    private val payload: JSONObject
) {
    val uid: String get() = payload.optString("uid")
    val issuedAt: Long get() = payload.optLong("issuedAt")
    val endsAt: Long get() = payload.optLong("endsAt")
    /**
     * Capped by the license end and by seven days from issue. With issuedAt 0, endsAt 30 days and
     * a claimed offlineUntil of 10 days, the result is 7 days.
     */
    val offlineUntil: Long
        get() = minOf(payload.optLong("offlineUntil"), endsAt, issuedAt + MAX_OFFLINE_MS)

    val batchLimit: Int get() = payload.optInt("batchLimit", 0)

    val routerIds: Set<String>
        get() = payload.optJSONArray("routers")
            ?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }.toSet() }
            .orEmpty()

    fun hasFeature(feature: String): Boolean =
        feature == "routerAccess" || payload.optJSONObject("features")?.optBoolean(feature) == true

    fun refusal(expectedUid: String?, clock: OfflineClock): String? {
        if (expectedUid == null || expectedUid != uid) return "Licence hors ligne d'un autre compte."
        val deviceTime = clock.now()
            ?: return "L'heure du téléphone a été reculée. Reconnectez-vous à Internet pour continuer."
        // A license issued more than ten minutes after the device time means the phone clock is
        // behind.
        if (issuedAt > deviceTime + CLOCK_TOLERANCE_MS) {
            return "L'heure du téléphone est incorrecte. Réglez la date automatique."
        }
        return when {
            // offlineUntil never exceeds endsAt, so a device past endsAt is reported as expired
            // rather than as an ended offline window.
            deviceTime >= offlineUntil && deviceTime >= endsAt -> "Abonnement expiré. Connectez-vous à Internet pour le renouveler."
            deviceTime >= offlineUntil -> "Mode hors ligne terminé (7 jours maximum). Connectez-vous à Internet une minute pour le prolonger."
            else -> null
        }
    }

    companion object {
        const val MAX_OFFLINE_MS = 7L * 24 * 60 * 60 * 1_000
        const val CLOCK_TOLERANCE_MS = 10L * 60 * 1_000

        fun verify(token: String?, publicKeyBase64: String): OfflineLicense? {
            if (token.isNullOrBlank() || publicKeyBase64.isBlank()) return null
            // A malformed token, a bad key, a wrong signature or an invalid payload each yields
            // null through runCatching.
            return runCatching {
                val parts = token.split('.')
                require(parts.size == 2)
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(publicKey(publicKeyBase64))
                    update(parts[0].toByteArray(Charsets.US_ASCII))
                    // Both token parts are unpadded URL-safe Base64. Java's SHA256withECDSA
                    // verifier expects the decoded signature in DER form.
                    require(verify(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
                }
                val payload = JSONObject(
                    String(Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
                )
                require(payload.optInt("v") == 1 && payload.optString("uid").isNotBlank())
                OfflineLicense(token, payload)
            }.getOrNull()
        }

        private fun publicKey(raw: String): PublicKey {
            // Accepts a PEM block or bare Base64, also dropping literal backslash-n sequences,
            // which leaves X.509-encoded EC key bytes.
            val material = raw
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\n", "")
                .filterNot(Char::isWhitespace)
            return KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(material, Base64.DEFAULT)))
        }
    }
}

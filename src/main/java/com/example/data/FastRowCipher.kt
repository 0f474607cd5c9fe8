/*
 * Encrypts local strings with AES-GCM under one random 256-bit key per install, created on first
 * use. The key is sealed by the legacy cipher and kept in private preferences. seal returns "v2:"
 * plus Base64 of IV and ciphertext. open decrypts that form and hands any other value to the
 * legacy cipher.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chiffrement AES-GCM des données locales avec une clé AES-256 dédiée,
 * conservée dans les préférences privées et elle-même scellée par [legacy].
 * Les valeurs sans préfixe de version sont déléguées à [legacy].
 */
class FastRowCipher(
    context: Context,
    private val legacy: PayloadCipher = RouterPayloadCipher()
) : PayloadCipher {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The lock is on the class, so two instances cannot each generate a key and overwrite each
     * other's stored key.
     */
    private val dataKey: SecretKeySpec by lazy {
        synchronized(FastRowCipher::class.java) {
            var encoded = prefs.getString(KEY, null)
            val raw: ByteArray
            if (encoded != null) {
                val wrapped = legacy.open(encoded, KEY_AAD)
                raw = Base64.decode(wrapped, Base64.NO_WRAP)
            } else {
                raw = ByteArray(32)
                SecureRandom().nextBytes(raw)
                val wrapped = legacy.seal(
                    Base64.encodeToString(raw, Base64.NO_WRAP),
                    KEY_AAD
                )
                // commit writes synchronously and check throws if it fails, so data is never
                // sealed with a key that was not saved.
                check(prefs.edit().putString(KEY, wrapped).commit())
            }
            SecretKeySpec(raw, "AES")
        }
    }

    override fun seal(value: String, aad: String): String {
        // Each call uses a fresh random 12-byte IV, because reusing an IV with the same GCM key is
        // not allowed.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            dataKey,
            GCMParameterSpec(128, iv)
        )
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // Layout is IV (12 bytes), then ciphertext with the 16-byte tag appended.
        return VERSION + Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    override fun open(value: String, aad: String): String {
        // Values without the "v2:" prefix were written by the legacy cipher.
        if (!value.startsWith(VERSION)) return legacy.open(value, aad)
        val packed = Base64.decode(
            value.substring(VERSION.length),
            Base64.NO_WRAP
        )
        // 28 is 12 for the IV plus 16 for the tag, so an empty plaintext seals to exactly 28
        // bytes.
        require(packed.size >= 28) { "Données locales chiffrées invalides." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            dataKey,
            GCMParameterSpec(128, packed.copyOfRange(0, 12))
        )
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // doFinal checks the tag, so changed data or a different aad throws instead of returning
        // text.
        return cipher.doFinal(packed.copyOfRange(12, packed.size))
            .toString(Charsets.UTF_8)
    }

    private companion object {
        const val PREFS = "kawar_local_data_key"
        const val KEY = "k1"
        const val VERSION = "v2:"
        const val KEY_AAD = "kawar-local-data-key"
    }
}

package com.example.crypto

import com.example.data.RouterPayloadCipher

/**
 * Decides how a router credential is stored.
 *
 * New writes go through [RouterPayloadCipher] under the `ks1:` prefix.
 * Reads dispatch on the prefix: values without it are treated as the
 * legacy [MikhmonCipher] encoding.
 */
object RouterSecret {

    private const val PREFIX = "ks1:"
    private const val AAD = "kawar-router-password-v1"

    private val cipher by lazy { RouterPayloadCipher() }

    /** Seal for storage in the prefixed form; falls back to the legacy encoding if sealing fails. */
    fun seal(plain: String): String {
        if (plain.isEmpty()) return ""
        return try {
            PREFIX + cipher.seal(plain, AAD)
        } catch (_: Throwable) {
            MikhmonCipher.encrypt(plain)
        }
    }

    /**
     * Read back. Anything without the prefix is given to the legacy cipher.
     * A prefixed value that does not open returns "".
     */
    fun open(stored: String): String {
        if (stored.isEmpty()) return ""
        if (!stored.startsWith(PREFIX)) return MikhmonCipher.decrypt(stored)
        return try {
            cipher.open(stored.removePrefix(PREFIX), AAD)
        } catch (_: Throwable) {
            ""
        }
    }

    /** True when this value carries the prefix written by [seal]. */
    fun isProtected(stored: String): Boolean = stored.startsWith(PREFIX)

    /**
     * Converts a stored value to the legacy [MikhmonCipher] encoding.
     * Values that are not protected pass through untouched.
     */
    fun toMikhmon(stored: String): String =
        if (isProtected(stored)) MikhmonCipher.encrypt(open(stored)) else stored
}

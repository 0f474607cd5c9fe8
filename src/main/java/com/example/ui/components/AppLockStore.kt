package com.example.ui.components

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Verrou d'accès de l'application.
 *
 * Le PIN n'est jamais stocké en clair : on garde `sha256(sel + pin)`.
 * C'est une barrière d'accès, pas du chiffrement des données.
 */
object AppLockStore {

    private const val PREFS = "kawar_app_lock"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun hash(pin: String, salt: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun enabled(c: Context): Boolean = prefs(c).contains("hash")

    fun setPin(c: Context, pin: String) {
        // isDigit also accepts non-ASCII Unicode digits, not only 0–9.
        require(pin.length == 4 && pin.all { it.isDigit() }) { "Le code doit contenir 4 chiffres." }
        // 16 random bytes give a 32-character hex salt. Each new PIN gets a new salt, and fails
        // goes back to 0.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        prefs(c).edit()
            .putString("salt", salt)
            .putString("hash", hash(pin, salt))
            .putInt("fails", 0)
            .apply()
    }

    /** Vrai si le code correspond. Incrémente le compteur d'échecs, remis à zéro en cas de succès. */
    fun check(c: Context, pin: String): Boolean {
        val p = prefs(c)
        // With no stored hash, getString gives null, so the check fails and still counts as a
        // failure.
        val ok = p.getString("hash", null) == hash(pin, p.getString("salt", "") ?: "")
        p.edit().putInt("fails", if (ok) 0 else p.getInt("fails", 0) + 1).apply()
        return ok
    }

    fun fails(c: Context): Int = prefs(c).getInt("fails", 0)

    /** Biométrie : activée par défaut, disponible à partir d'Android P. */
    fun biometric(c: Context): Boolean = prefs(c).getBoolean("bio", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    fun setBiometric(c: Context, on: Boolean) { prefs(c).edit().putBoolean("bio", on).apply() }
    /**
     * Clearing removes hash, salt and fails, and resets bio to its default of true.
     */
    fun disable(c: Context) { prefs(c).edit().clear().apply() }
}

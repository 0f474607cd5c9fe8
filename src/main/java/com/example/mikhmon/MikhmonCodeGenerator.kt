/*
 * Produces batches of random hotspot voucher codes: generateBatch picks a character table through
 * getCharset, checks that enough unused codes of the clamped length exist, then draws codes with
 * randomString until the quantity is met or an attempt cap runs out. The one shared SecureRandom
 * is the only state, and each code is checked against both the batch so far and the caller's
 * reserved names.
 */
package com.example.mikhmon

import java.security.SecureRandom

object MikhmonCodeGenerator {

    data class GeneratedVoucher(
        val username: String,
        val password: String,
        val usermode: String
    )

    private val random = SecureRandom()

    // Tables Mikhmon: caractères volontairement ambigus retirés.
    const val RAND_LC = "abcdefghijkmnprstuvwxyz"
    const val RAND_UC = "ABCDEFGHJKLMNPRSTUVWXYZ"
    const val RAND_N = "23456789"
    val RAND_ULC = RAND_UC + RAND_LC
    val RAND_NLC = RAND_N + RAND_LC
    val RAND_NUC = RAND_N + RAND_UC
    val RAND_NULC = RAND_N + RAND_UC + RAND_LC

    private val shuffleTable = mapOf(
        1 to 0,
        2 to 0,
        3 to 1,
        4 to 2,
        5 to 2,
        6 to 3,
        7 to 3,
        8 to 4
    )

    /**
     * Matching ignores case, and any unknown or empty mode falls back to the lowercase table, so
     * "MIX" yields digits plus lowercase.
     */
    fun getCharset(mode: String): String = when (mode.lowercase()) {
        "upper" -> RAND_UC
        "num" -> RAND_N
        "upplow" -> RAND_ULC
        "mix" -> RAND_NLC
        "mix1" -> RAND_NUC
        "mix2" -> RAND_NULC
        else -> RAND_LC
    }

    fun randomString(charset: String, length: Int): String {
        // A zero or negative length, or an empty table, gives an empty string rather than an
        // error; otherwise each character is drawn uniformly by index.
        if (length <= 0 || charset.isEmpty()) return ""
        return buildString(length) {
            repeat(length) {
                append(charset[random.nextInt(charset.length)])
            }
        }
    }

    /**
     * Génère [qty] tickets uniques : préfixe suivi de caractères aléatoires
     * (SecureRandom), en évitant les noms déjà réservés.
     */
    fun generateBatch(
        qty: Int,
        userMode: String,
        userLength: Int,
        prefix: String,
        charMode: String,
        reservedNames: Set<String> = emptySet(),
        passwordLength: Int = userLength,
        passCharMode: String = "num"
    ): List<GeneratedVoucher> {
        require(qty > 0) { "Choisissez une quantité supérieure à zéro." }
        val safeLength = userLength.coerceIn(3, 12)
        val safePasswordLength = passwordLength.coerceIn(3, 12)
        val charset = getCharset(charMode)

        // Nombre de combinaisons possibles, plafonné pour ne pas déborder.
        var totalCombinations = 1L
        repeat(safeLength) {
            // Multiplying would overflow once the product exceeds MAX_VALUE / size, so the count
            // saturates there instead; with the 8-digit table and length 3 it is 512.
            totalCombinations = if (totalCombinations > Long.MAX_VALUE / charset.length) {
                Long.MAX_VALUE
            } else {
                totalCombinations * charset.length
            }
        }
        // Noms réservés qui occupent déjà une combinaison de ce format.
        val existing = reservedNames.count { name ->
            if (!name.startsWith(prefix) || name.length != prefix.length + safeLength) return@count false
            name.removePrefix(prefix).all { ch -> ch in charset }
        }
        // Only reserved names with this prefix, this exact length and a suffix drawn from the
        // table are subtracted, so asking for 600 codes out of 512 fails here with
        // IllegalArgumentException.
        require(qty.toLong() <= totalCombinations - existing) { "Pas assez de codes disponibles. Augmentez la longueur ou changez le préfixe." }

        val result = ArrayList<GeneratedVoucher>(qty)
        val local = HashSet<String>()
        var attempts = 0L
        // Draws can still repeat near exhaustion, so the loop stops after 20 draws per voucher,
        // for example 2000 for 100 codes, and rejected draws count too.
        val maxAttempts = qty.toLong() * 20L
        while (result.size < qty && attempts < maxAttempts) {
            attempts++
            val code = prefix + randomString(charset, safeLength)
            if (code in local || code in reservedNames) continue
            local += code
            // userMode is compared case-sensitively: only exactly "vc" reuses the code as
            // password, and anything else gets a separate password tagged "up".
            result += if (userMode == "vc") {
                // Ticket code seul : Mikhmon envoie le même code en username et password.
                GeneratedVoucher(code, code, "vc")
            } else {
                val passwordChars = getCharset(passCharMode)
                GeneratedVoucher(code, randomString(passwordChars, safePasswordLength), "up")
            }
        }
        check(result.size == qty) { "La quantité demandée n'a pas été atteinte. Augmentez la longueur des codes." }
        return result
    }
}

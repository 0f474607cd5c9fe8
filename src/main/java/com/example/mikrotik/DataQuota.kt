/*
 * Converts a volume typed in Mo or Go, with a comma or a dot as decimal mark, into a byte count
 * string. Blank input means unlimited and returns an empty string.
 */
package com.example.mikrotik

import java.math.BigDecimal

object DataQuota {
    fun bytes(value: String, unit: String): String {
        if (value.isBlank()) return ""
        val multiplier = when (unit) {
            "Mo" -> 1_048_576L
            "Go" -> 1_073_741_824L
            else -> error("Unité inconnue.")
        }
        val number = value.trim().replace(',', '.').toBigDecimalOrNull()
            ?: error("Volume de données invalide.")
        require(number > BigDecimal.ZERO) {
            "Le volume doit être positif, ou vide pour illimité."
        }
        // For example, "1,5" Go gives 1.5 × 1073741824 = 1610612736. A result with a fraction of a
        // byte, or one beyond the Long range, becomes an IllegalArgumentException.
        return try {
            number.multiply(BigDecimal.valueOf(multiplier))
                .longValueExact().also { require(it > 0L) }.toString()
        } catch (error: ArithmeticException) {
            throw IllegalArgumentException(
                "Volume trop grand ou fraction inférieure à un octet.",
                error
            )
        }
    }
}

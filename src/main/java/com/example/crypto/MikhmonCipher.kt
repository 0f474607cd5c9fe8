package com.example.crypto

import android.util.Base64

object MikhmonCipher {
    private const val KEY = "128"

    // Key character for a position: positions 0, 1, 2 use KEY[2], KEY[0], KEY[1], repeating.
    fun getKeyChar(index: Int): Int {
        val keyIdx = (index % 3 - 1).let { if (it < 0) (index % 3) + 2 else it }
        return KEY[keyIdx].code
    }

    fun encrypt(plainText: String): String {
        if (plainText.isEmpty()) return ""
        val result = ByteArray(plainText.length)
        for (i in plainText.indices) {
            val keyChar = getKeyChar(i)
            // Masking with 0xFF wraps sums above 255, so each character is stored as exactly one
            // byte.
            val enc = (plainText[i].code + keyChar) and 0xFF
            result[i] = enc.toByte()
        }
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    fun decrypt(encoded: String): String {
        if (encoded.isEmpty()) return ""
        return try {
            val decodedBytes = Base64.decode(encoded.trim(), Base64.NO_WRAP)
            val sb = StringBuilder(decodedBytes.size)
            for (i in decodedBytes.indices) {
                val keyChar = getKeyChar(i)
                // Adding 256 before the modulo keeps the difference non-negative: for byte 10 and
                // key char 50, (10 - 50 + 256) % 256 = 216.
                val dec = (((decodedBytes[i].toInt() and 0xFF) - keyChar + 256) % 256).toChar()
                sb.append(dec)
            }
            sb.toString()
        } catch (e: Exception) {
            ""
        }
    }

    fun encodeGenu(
        comment: String,
        profile: String,
        valid: String,
        price: String,
        sprice: String,
        timeLimit: String,
        dataLimit: String,
        lock: String
    ): String {
        val rawText = "$comment|~$profile~$valid~$price!$sprice~$timeLimit~$dataLimit~$lock"
        return encrypt(rawText)
    }

    fun decodeGenu(encoded: String): List<String> {
        val decoded = decrypt(encoded)
        if (decoded.isEmpty()) return emptyList()
        // The fields come back in encoding order only when no field contains "~", "!" or "|~".
        // Otherwise the parts shift.
        return decoded.split("|~", "~", "!")
    }
}

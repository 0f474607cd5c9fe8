/*
 * Generates share codes and passwords, and encrypts a JSON payload under a code so that open,
 * given the same code, can recover it. seal derives an AES-256 key from the code with
 * PBKDF2-HMAC-SHA256 over a random salt, encrypts with AES-GCM and returns a versioned box. open
 * needs the same iteration count to rebuild that key. normalize turns typed input into the
 * XXXX-XXXX form codes are generated in.
 */
package com.example.data

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object VpnShareCrypto {
    /**
     * 31 symbols, leaving out 0, 1, I, L and O; normalize rejects any other character.
     */
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    const val ITERATIONS = 120_000
    private val random = SecureRandom()

    private fun newCodePart(): String =
        (1..4).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    fun newCode(): String = "${newCodePart()}-${newCodePart()}"

    fun normalize(input: String): String? {
        // A bare code may itself begin with K, W, R: only a longer text carries the prefix.
        val raw = input.uppercase(Locale.ROOT).filter(Char::isLetterOrDigit).let { if (it.length > 8) it.removePrefix("KWR") else it }
        // Example: "kwr-7k3p-9xq2" filters to KWR7K3P9XQ2, eleven characters, so the prefix is
        // removed, leaving 7K3P9XQ2 and returning 7K3P-9XQ2.
        if (raw.length != 8 || raw.any { it !in ALPHABET }) return null
        return "${raw.substring(0, 4)}-${raw.substring(4)}"
    }

    fun codeHash(code: String): String {
        // Result is 64 lowercase hex characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun newPassword(): String {
        val chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..22).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    fun pbkdf2(password: ByteArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))
        val output = ByteArray(length)
        var position = 0
        var block = 1
        // Each block XORs every HMAC round, chained from salt plus a big-endian block index
        // starting at 1, so a 32-byte request needs one block; doFinal resets the Mac, so the key
        // set once serves every round.
        while (position < length) {
            mac.update(salt)
            mac.update(byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(), (block ushr 8).toByte(), block.toByte()))
            var value = mac.doFinal()
            val result = value.copyOf()
            repeat(iterations - 1) {
                value = mac.doFinal(value)
                for (i in result.indices) result[i] = (result[i].toInt() xor value[i].toInt()).toByte()
            }
            val size = minOf(result.size, length - position)
            System.arraycopy(result, 0, output, position, size)
            position += size
            block++
        }
        return output
    }

    private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    fun seal(code: String, content: JSONObject, iterations: Int = ITERATIONS): JSONObject {
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val key = pbkdf2(code.toByteArray(Charsets.UTF_8), salt, iterations, 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // open must supply the same associated data or authentication fails.
        cipher.updateAAD("KAWAR-VPN-SHARE-1".toByteArray(Charsets.UTF_8))
        val encrypted = cipher.doFinal(content.toString().toByteArray(Charsets.UTF_8))
        // The derived key is zeroed once used; the box holds only salt, IV and ciphertext with its
        // 128-bit GCM tag.
        key.fill(0)
        return JSONObject()
            .put("v", 1)
            .put("salt", salt.b64())
            .put("iv", iv.b64())
            .put("data", encrypted.b64())
    }

    fun open(code: String, box: JSONObject, iterations: Int = ITERATIONS): JSONObject {
        if (box.optInt("v") != 1) error("Format d'acc\u00e8s inconnu. Mettez l'application \u00e0 jour.")
        val salt = box.getString("salt").unb64()
        val iv = box.getString("iv").unb64()
        val key = pbkdf2(code.toByteArray(Charsets.UTF_8), salt, iterations, 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("KAWAR-VPN-SHARE-1".toByteArray(Charsets.UTF_8))
        // A wrong code, a different iteration count or altered data fails the GCM tag check and is
        // reported as an incorrect code.
        val decrypted = try {
            cipher.doFinal(box.getString("data").unb64())
        } catch (e: Exception) {
            error("Code incorrect pour cet acc\u00e8s.")
        } finally {
            key.fill(0)
        }
        return JSONObject(String(decrypted, Charsets.UTF_8))
    }

    fun mikrotikUser(label: String): String {
        // NFD decomposition lets accents be stripped. Example: "Grand salon bleu" becomes
        // grand-salon-bleu, is cut to grand-salon- and trimmed to grand-salon; a label with no
        // letters or digits gives acces.
        val base = label.lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(12)
            .trimEnd('-')
            .ifBlank { "acces" }
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        val suffix = (1..4).map { chars[random.nextInt(chars.length)] }.joinToString("")
        return "$base-$suffix"
    }
}

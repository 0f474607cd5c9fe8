/*
 * Checks the share-code crypto helpers by what callers can see. A JSON object sealed under a
 * normalized code opens only with that same code. Codes typed with a prefix, in any case or with
 * spaces reduce to one form. The code hash is 64 lowercase hex digits. Router user names are built
 * from a display name. The seal and open calls here both pass iterations = 1000.
 */
package com.example.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnShareCryptoTest {
    @Test
    fun boxSealedWithACodeOpensWithItAndRefusesAnother() {
        val code = VpnShareCrypto.normalize(VpnShareCrypto.newCode())!!
        val box = VpnShareCrypto.seal(code, JSONObject().put("password", "pw1"), iterations = 1000)
        assertEquals("pw1", VpnShareCrypto.open(code, box, iterations = 1000).getString("password"))
        // newCode could repeat the first code, so an equal draw is swapped for a fixed other code
        // and the refusal below still tests a different code.
        val other = VpnShareCrypto.normalize(VpnShareCrypto.newCode())!!.let { if (it == code) "2222-2222" else it }
        val refused = runCatching { VpnShareCrypto.open(other, box, iterations = 1000) }.exceptionOrNull()
        assertEquals("Code incorrect pour cet accès.", refused?.message)
        // Only the v field changes, to 2, and open refuses the box as an unknown format; the test
        // checks only the start of the message.
        val unknown = runCatching { VpnShareCrypto.open(code, JSONObject(box.toString()).put("v", 2)) }.exceptionOrNull()
        assertTrue(unknown!!.message!!.startsWith("Format d'accès inconnu"))
    }

    @Test
    fun codesNormalizeHashAndNameUsers() {
        // The code as shown to the tenant carries the KWR prefix; typed in any case or spacing it
        // reads back as the bare code, and a bare code keeps its own first letters.
        assertEquals("ABCD-EFGH", VpnShareCrypto.normalize("kwr-abcd efgh"))
        assertEquals("KWR2-ABCD", VpnShareCrypto.normalize("kwr2abcd"))
        // Once the prefix is dropped only seven characters remain, so normalize gives null.
        assertNull(VpnShareCrypto.normalize("KWR-ABCD-EFG"))
        // The length fits, but the trailing 1 still makes the code invalid.
        assertNull(VpnShareCrypto.normalize("ABCD-EFG1"))
        val hash = VpnShareCrypto.codeHash("ABCD-EFGH")
        assertTrue(hash.matches(Regex("[0-9a-f]{64}")))
        // The accent is folded, the text is lowercased, the double space becomes one hyphen and
        // the punctuation goes; the name is cut to 12 characters and 4 random characters follow.
        assertTrue(VpnShareCrypto.mikrotikUser("Aïcha  Boutique!").matches(Regex("aicha-boutiq-[a-z2-9]{4}")))
        // When no usable letters are left, the name falls back to the acces prefix.
        assertTrue(VpnShareCrypto.mikrotikUser("!!").matches(Regex("acces-[a-z2-9]{4}")))
    }
}

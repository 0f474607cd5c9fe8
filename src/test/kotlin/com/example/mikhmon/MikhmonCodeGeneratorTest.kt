/*
 * Checks MikhmonCodeGenerator.generateBatch. It draws the requested number of hotspot credentials
 * from a character set chosen by mode ("lower", "upper", "num"), with a prefix and a length. It
 * never repeats a code or a reserved name. In "vc" mode the password equals the user name, while
 * "up" mode gets a separate digit password. A request for more codes than the set and length can
 * still give is refused before any code is drawn.
 */
package com.example.mikhmon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MikhmonCodeGeneratorTest {
    @Test
    fun voucherCodesAreUniqueAndAvoidReservedNames() {
        val reserved = setOf("wf-abcd")
        // Each code is four lowercase characters after the wf- prefix, and wf-abcd is taken in
        // advance.
        val batch = MikhmonCodeGenerator.generateBatch(200, "vc", 4, "wf-", "lower", reserved)

        assertEquals(200, batch.map { it.username }.toSet().size)
        batch.forEach {
            assertEquals(it.username, it.password)
            assertEquals("vc", it.usermode)
            assertTrue(it.username.startsWith("wf-") && it.username.length == 7)
            assertTrue(it.username.drop(3).all { c -> c in MikhmonCodeGenerator.RAND_LC })
            assertTrue(it.username !in reserved)
        }
    }

    @Test
    fun userModeGetsItsOwnDigitPasswordsAndLengthsAreClamped() {
        // A length of 40 is clamped to 12, and a password length of 1 is raised to 3.
        val batch = MikhmonCodeGenerator.generateBatch(5, "up", 40, "", "upper", passwordLength = 1)
        batch.forEach {
            assertEquals(12, it.username.length)
            assertEquals(3, it.password.length)
            assertTrue(it.password.all { c -> c in MikhmonCodeGenerator.RAND_N })
            assertEquals("up", it.usermode)
        }
    }

    @Test
    fun requestBeyondTheFreeCodesIsRefused() {
        // 8 digits at length 3 give 512 codes; two are already taken.
        val reserved = setOf("222", "333", "other")
        val error = assertThrows(IllegalArgumentException::class.java) {
            // This asks for one code more than the 510 free ones.
            MikhmonCodeGenerator.generateBatch(511, "vc", 3, "", "num", reserved)
        }
        assertEquals("Pas assez de codes disponibles. Augmentez la longueur ou changez le préfixe.", error.message)
        // Asking for exactly the free count succeeds.
        assertEquals(510, MikhmonCodeGenerator.generateBatch(510, "vc", 3, "", "num", reserved).size)
    }
}

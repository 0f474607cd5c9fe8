/*
 * Checks that sealed values open again in new cipher instances: RouterPayloadCipher only under the
 * context string used to seal, FastRowCipher with its v2 prefix while still opening
 * RouterPayloadCipher output, and RouterSecret against the MikhmonCipher format.
 */
package com.example.data

import com.example.crypto.MikhmonCipher
import com.example.crypto.RouterSecret
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PayloadCipherTest {
    @Test
    fun sealedValueOpensInANewCipherOnlyWithItsContext() {
        val sealed = RouterPayloadCipher().seal("secret", "ctx-a")
        assertNotEquals("secret", sealed)
        // A new instance reads the key the app keeps, as after a restart.
        assertEquals("secret", RouterPayloadCipher().open(sealed, "ctx-a"))
        // The same value under another context fails instead of returning text.
        assertTrue(runCatching { RouterPayloadCipher().open(sealed, "ctx-b") }.isFailure)
    }

    @Test
    fun rowCipherKeepsItsWrappedKeyAndOpensLegacyValues() {
        val context = RuntimeEnvironment.getApplication()
        val sealed = FastRowCipher(context).seal("row", "s:k:i")
        assertTrue(sealed.startsWith("v2:"))
        assertEquals("row", FastRowCipher(context).open(sealed, "s:k:i"))
        assertTrue(runCatching { FastRowCipher(context).open(sealed, "s:k:j") }.isFailure)
        // A value sealed by RouterPayloadCipher, without the v2 prefix, still opens through
        // FastRowCipher.
        assertEquals("old", FastRowCipher(context).open(RouterPayloadCipher().seal("old", "a"), "a"))
    }

    @Test
    fun routerSecretReadsAndWritesTheLegacyFormat() {
        assertEquals("old", RouterSecret.open(MikhmonCipher.encrypt("old")))
        assertEquals("p@ss", MikhmonCipher.decrypt(RouterSecret.toMikhmon(RouterSecret.seal("p@ss"))))
        // A broken ks1 value opens to an empty string instead of throwing.
        assertEquals("", RouterSecret.open("ks1:broken"))
    }
}

package com.example.data

import com.example.crypto.MikhmonCipher
import com.example.crypto.RouterSecret
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayloadCipherTest {
    @Test
    fun sealedValueOpensInANewCipherOnlyWithItsContext() {
        val sealed = RouterPayloadCipher().seal("secret", "ctx-a")
        assertNotEquals("secret", sealed)
        // A new instance reads the key the app keeps, as after a restart.
        assertEquals("secret", RouterPayloadCipher().open(sealed, "ctx-a"))
        assertTrue(runCatching { RouterPayloadCipher().open(sealed, "ctx-b") }.isFailure)
    }

    @Test
    fun routerSecretSealsNewValuesAndStillReadsLegacyOnes() {
        val stored = RouterSecret.seal("p@ss")
        assertTrue(RouterSecret.isProtected(stored))
        assertEquals("p@ss", RouterSecret.open(stored))
        assertEquals("old", RouterSecret.open(MikhmonCipher.encrypt("old")))
        assertEquals("p@ss", MikhmonCipher.decrypt(RouterSecret.toMikhmon(stored)))
        assertEquals("", RouterSecret.open("ks1:broken"))
    }
}

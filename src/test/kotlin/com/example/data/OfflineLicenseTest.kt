/*
 * Checks that OfflineLicense.verify returns null with an empty or unparsable key, whether the
 * token has one, two or three dot-separated parts.
 */
package com.example.data

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineLicenseTest {
    @Test
    fun noTokenVerifiesWithoutAKeyNorWhenMalformed() {
        // The app ships no public key: whatever the token, nothing verifies.
        assertNull(OfflineLicense.verify("eyJ2IjoxLCJ1aWQiOiJ1MSJ9.c2ln", ""))
        assertNull(OfflineLicense.verify("eyJ2IjoxLCJ1aWQiOiJ1MSJ9.c2ln.eA", "not-a-key"))
        assertNull(OfflineLicense.verify("eyJ2IjoxLCJ1aWQiOiJ1MSJ9", "not-a-key"))
    }
}

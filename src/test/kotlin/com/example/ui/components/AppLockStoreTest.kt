/*
 * Tests AppLockStore, the app's PIN lock stored through a Context. Only exactly four digits are
 * accepted as a PIN. Each failed check is counted, and a correct one resets the count. A new PIN
 * replaces the old one, and disable turns the lock off so that no PIN passes.
 */
package com.example.ui.components

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pinUnlocksOnlyWithItsOwnFourDigitsAndCountsFailures() {
        assertFalse(AppLockStore.enabled(ctx))
        for (bad in listOf("123", "12345", "12a4")) {
            // Inputs of three characters, of five, or with a letter are each refused and leave the
            // lock off.
            assertTrue(bad, runCatching { AppLockStore.setPin(ctx, bad) }.isFailure)
        }
        assertFalse(AppLockStore.enabled(ctx))

        AppLockStore.setPin(ctx, "2580")
        assertTrue(AppLockStore.enabled(ctx))
        repeat(5) { assertFalse(AppLockStore.check(ctx, "0852")) }
        // Five failures are what the lock screen turns into "Trop d'essais".
        assertEquals(5, AppLockStore.fails(ctx))
        assertTrue(AppLockStore.check(ctx, "2580"))
        // A correct check resets the failure count to zero.
        assertEquals(0, AppLockStore.fails(ctx))

        // A new code replaces the old one; "Code oublié" disables the lock altogether.
        AppLockStore.setPin(ctx, "1111")
        assertFalse(AppLockStore.check(ctx, "2580"))
        AppLockStore.disable(ctx)
        assertFalse(AppLockStore.enabled(ctx))
        // Once the lock is disabled, even the last PIN fails check.
        assertFalse(AppLockStore.check(ctx, "1111"))
    }
}

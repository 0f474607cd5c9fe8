/*
 * Suspends the calling coroutine for the given milliseconds before a retry, without blocking a
 * thread.
 */
package com.example.mikrotik

import kotlinx.coroutines.delay

internal suspend fun waitBeforeRetry(delayMillis: Long) {
    delay(delayMillis)
}

/*
 * Keeps a stored high-water time that never moves backward. now returns null when the wall clock
 * has fallen more than the tolerance below it.
 */
package com.example.data

class OfflineClock(
    private val load: () -> Long,
    private val save: (Long) -> Unit,
    private val wall: () -> Long = System::currentTimeMillis
) {
    @Synchronized
    fun now(): Long? {
        val current = wall()
        val stored = load()
        // With stored 1_000_000 and a wall clock 500 s behind, still within the 10-minute
        // tolerance, the stored 1_000_000 is returned.
        if (current + OfflineLicense.CLOCK_TOLERANCE_MS < stored) return null
        if (current > stored) save(current)
        return maxOf(current, stored)
    }

    @Synchronized
    fun observe(serverTime: Long) {
        if (serverTime > load()) save(serverTime)
    }
}

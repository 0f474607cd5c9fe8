/*
 * Extends the router transport with a bulk hotspot-user add that reports results through a
 * callback.
 */
package com.example.mikrotik

interface RouterBatchTransport : RouterTransport {
    suspend fun addHotspotUsers(
        users: List<Map<String, String>>,
        beforeWindow: suspend () -> Unit = {},
        onResult: (Int, Result<Unit>) -> Unit
    ): Result<Unit>
}

/*
 * Pairs a probed menu path and display label with its detected state.
 */
package com.example.mikrotik

internal data class RouterCapability(
    val label: String,
    val path: String,
    val state: CapabilityState
)

/*
 * Calls the reset callback with the id, skipping blank ids entirely.
 */
package com.example.ui.screens

internal class CounterReset(
    private val id: String,
    private val onResetCounters: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (id.isNotBlank()) onResetCounters(id)
    }
}

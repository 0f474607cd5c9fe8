/*
 * Reports a user's current disabled flag to the callback.
 */
package com.example.ui.screens

internal class DisabledToggle(
    private val u: Map<String, String>,
    private val id: String,
    private val onToggleDisabled: (String, Boolean) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Only "true" or "yes" count as disabled, and absent or other values give false. A blank
        // id skips the call.
        val disabledFlag = u["disabled"] == "true" || u["disabled"] == "yes"
        if (id.isNotBlank()) onToggleDisabled(id, disabledFlag)
    }
}

/*
 * A no-argument callback that stores its captured profile map into the repairing state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class RepairProfileAction(
    private val prof: Map<String, String>,
    private val repairing: MutableState<Map<String, String>?>,
) : Function0<Unit> {
    override fun invoke() {
        repairing.value = prof
    }
}

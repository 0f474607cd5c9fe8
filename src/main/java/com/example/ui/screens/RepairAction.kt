/*
 * Click callback that, when invoked, puts its entry map into repairingState, replacing whatever
 * map or null was there.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private class RepairAction(
    private val entry: Map<String, String>,
    private val repairingState: MutableState<Map<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        repairingState.value = entry
    }
}

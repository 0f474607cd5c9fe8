/*
 * Wraps three Compose state holders in a no-argument callback; each invocation passes the same
 * tick, dirty and draftSaved states to changed.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ChangedNotifier16(
    private val tick: MutableIntState,
    private val dirty: MutableState<Boolean>,
    private val draftSaved: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        changed(tick, dirty, draftSaved)
    }
}

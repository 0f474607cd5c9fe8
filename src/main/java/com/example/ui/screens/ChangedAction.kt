/*
 * Wraps the shared changed helper as a no-argument callback, passing along the tick counter, dirty
 * flag and draft-saved flag it was built with.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ChangedAction(
    private val tick: MutableIntState,
    private val dirty: MutableState<Boolean>,
    private val draftSaved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        changed(
            tick,
            dirty,
            draftSaved,
        )
    }
}

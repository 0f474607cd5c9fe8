/*
 * Wraps a library entry as a no-argument callback that only records that entry's id in a shared
 * nullable state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.studio.StudioLibrary

internal class ConfirmDeleteAction(
    private val entry: StudioLibrary.Entry,
    private val confirmDeleteState: MutableState<String?>
) : () -> Unit {
    fun confirmDelete() {
        // Overwriting the value means any previously pending id is replaced, so only one entry is
        // pending at a time.
        confirmDeleteState.value = entry.id
    }

    override operator fun invoke() = confirmDelete()
}

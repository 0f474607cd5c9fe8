/*
 * Adds or removes one id in the shared selection set.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectionToggle(
    private val canDelete: Boolean,
    private val id: String,
    private val selection: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        // Does nothing unless deletion is allowed and the id is non-blank. Otherwise it flips
        // membership, e.g. {"a","b"} with "a" becomes {"b"}.
        if (canDelete && id.isNotBlank()) {
            val s = selection.value
            val selected = s.contains(id)
            selection.value = if (selected) selection.value - id else selection.value + id
        }
    }
}

/*
 * Starts editing a user by placing its map in the shared editing state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class EditUserAction(
    private val u: Map<String, String>,
    private val editingUser: MutableState<Map<String, String>?>
) : () -> Unit {

    override fun invoke() {
        editingUser.value = u
    }
}

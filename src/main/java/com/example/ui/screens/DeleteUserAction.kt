/*
 * Marks a user as pending deletion by storing its map in the shared state; no deletion happens
 * here.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteUserAction(
    private val u: Map<String, String>,
    private val userToDelete: MutableState<Map<String, String>?>
) : () -> Unit {

    override fun invoke() {
        userToDelete.value = u
    }
}

/*
 * A no-argument callback that passes its captured profile map and state holder to
 * setProfileToDelete.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteProfileAction(
    private val prof: Map<String, String>,
    private val profileToDelete: MutableState<Map<String, String>?>,
) : Function0<Unit> {
    override fun invoke() = setProfileToDelete(profileToDelete, prof)
}

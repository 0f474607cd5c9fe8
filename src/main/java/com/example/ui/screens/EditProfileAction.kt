/*
 * A no-argument callback that hands its captured profile to setEditingProfile, then calls
 * setShowDialog with true, in that order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class EditProfileAction(
    private val prof: Map<String, String>,
    private val editingProfile: MutableState<Map<String, String>?>,
    private val showDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setEditingProfile(editingProfile, prof)
        setShowDialog(showDialog, true)
    }
}

/*
 * Callback that records its captured session as the one being edited, then raises the flag that
 * shows the edit dialog.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.local.RouterSession

internal class EditSessionAction(
    private val session: RouterSession,
    private val editingSession: MutableState<RouterSession?>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit { override fun invoke() { editingSession.value = session; showEditDialog.value = true } }

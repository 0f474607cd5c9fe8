/*
 * Callback that marks its captured session as pending deletion by storing it in sessionToDelete.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.local.RouterSession

internal class SetSessionToDeleteAction(
    private val session: RouterSession,
    private val sessionToDelete: MutableState<RouterSession?>
) : () -> Unit { override fun invoke() { sessionToDelete.value = session } }

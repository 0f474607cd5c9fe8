/*
 * Renders one row of a lazy list of router sessions as a bordered card. The caller passes the item
 * scope and an index. invoke reads the session at that index, decides whether it is the active
 * session, and styles the border to match. The card body is handed to SessionCardContent along
 * with the selection callback and the shared MutableState holders for editing, the edit dialog and
 * deletion.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.local.RouterSession
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder

internal class SessionItemContent(
    private val items: List<RouterSession>,
    private val activeSession: RouterSession?,
    private val onSelectSession: (RouterSession) -> Unit,
    private val editingSession: MutableState<RouterSession?>,
    private val showEditDialog: MutableState<Boolean>,
    private val sessionToDelete: MutableState<RouterSession?>
) {
    @Composable
    operator fun invoke(itsScope: LazyItemScope, idx: Int) {
        // idx must lie within the bounds of items, or the list lookup throws.
        val session = items[idx]
        // Compares names only, so any session that shares the active session's name is highlighted
        // too.
        val isActive = session.name == activeSession?.name
        val borderColor = if (isActive) kawarSuccess else kawarSurfaceBorder
        // An active card gets a 1.5 dp success-coloured border, and every other card gets a 1 dp
        // neutral border.
        val borderWidth = if (isActive) 1.5.dp else 1.dp

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = kawarSurface),
            border = BorderStroke(borderWidth, borderColor)
        ) {
            SessionCardContent(
                session = session,
                isActive = isActive,
                onSelectSession = onSelectSession,
                editingSession = editingSession,
                showEditDialog = showEditDialog,
                sessionToDelete = sessionToDelete
            )
        }
    }
}

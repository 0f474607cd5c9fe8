/*
 * Persists the project currently held in the state through the store.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.portallab.PortalLabStore
import com.example.portallab.PortalProject

internal suspend fun saveProject(store: PortalLabStore, projectState: MutableState<PortalProject>) {
    store.save(projectState.value)
}

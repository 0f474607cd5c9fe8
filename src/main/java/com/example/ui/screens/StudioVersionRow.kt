/*
 * Renders one row of a revision list, showing the version number and title with a button that
 * restores that revision into the editor. A successful restore replaces the design and asset
 * names, clears the dirty flag and section, and chooses the next view. A failure leaves those
 * states untouched and only sets message.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import com.example.ui.theme.kawarTextPrimary

@Composable
internal fun LazyItemScope.StudioVersionRow(
    items: List<Int>,
    library: StudioLibrary,
    selectedId: MutableState<String>,
    design: MutableState<StudioDesign>,
    assetNames: MutableState<Set<String>>,
    dirty: MutableState<Boolean>,
    view: MutableState<StudioView>,
    section: MutableState<String>,
    draftSaved: MutableState<Boolean>,
    message: MutableState<String>,
    index: Int,
) {
    // index must lie within items, and the value at that position is the revision number.
    val v = items[index]
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The revision loads on every recomposition. If it cannot be read, the row shows "?"
        // instead of failing.
        val title = runCatching {
            library.loadRevision(selectedId.value, v).str("title")
        }.getOrElse { "?" }
        Text("Version $v · $title", modifier = Modifier.weight(1f), color = kawarTextPrimary)
        TextButton(onClick = {
            runCatching {
                restoreVersionTemplate(library, selectedId.value, v)
            }.onSuccess { restored ->
                design.value = restored
                assetNames.value = library.assetNames(selectedId.value)
                // The editor now holds exactly the restored revision, so it has no unsaved
                // changes.
                dirty.value = false
                view.value = workspaceNextViewAfterOpen(selectedId.value, library)
                section.value = ""
                // Cleared, since no draft exists yet for the restored content.
                draftSaved.value = false
                message.value = "Version $v restoree dans l'editeur."
            }.onFailure { error ->
                message.value = "Restauration impossible : ${error.message}"
            }
        }) { Text("Restaurer") }
    }
}

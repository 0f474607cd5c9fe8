/*
 * Restores revision rev of the currently selected design and then reloads the workspace from it,
 * packaged as a no-argument callback. All steps run inside runCatching, so an exception from
 * restore or openWorkspace becomes an error message instead of propagating. In that case the later
 * section switch and success message are skipped.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.example.studio.StudioDesign

internal class RestoreVersionAction(
    private val rowScope: RowScope,
    private val library: com.example.studio.StudioLibrary,
    private val rev: Int,
    private val selectedIdState: MutableState<String>,
    private val designState: MutableState<StudioDesign>,
    private val assetNamesState: MutableState<Set<String>>,
    private val dirtyState: MutableState<Boolean>,
    private val draftSavedState: MutableState<Boolean>,
    private val viewState: MutableState<StudioView>,
    private val sectionState: MutableState<String>,
    private val messageState: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        runCatching {
            library.restore(selectedId(selectedIdState), rev)
            openWorkspace(
                library = library,
                designState = designState,
                selectedIdState = selectedIdState,
                assetNamesState = assetNamesState,
                dirtyState = dirtyState,
                draftSavedState = draftSavedState,
                viewState = viewState,
                sectionState = sectionState,
                messageState = messageState,
                id = selectedId(selectedIdState),
            )
            // Runs after openWorkspace, which also receives sectionState, so "versions" is the
            // value left in place.
            setSection(sectionState, "versions")
            // Likewise overrides any message openWorkspace set; for rev 4 this shows "Version 4
            // restaurée.".
            setMessage(messageState, "Version $rev restaurée.")
        }.onFailure { error ->
            setMessage(messageState, "Restauration impossible : ${error.message}")
        }
    }
}

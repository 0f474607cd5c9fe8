/*
 * Duplicates a library entry, opens the copy in the workspace and then refreshes the entry list,
 * reporting any failure through the message state. As a no-argument function it can be passed
 * directly as a click callback; every state it changes is a MutableState supplied by the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary

internal class DuplicateEntryAction(
    private val rowScope: RowScope,
    private val library: StudioLibrary,
    private val entry: StudioLibrary.Entry,
    private val designState: MutableState<StudioDesign>,
    private val selectedIdState: MutableState<String>,
    private val assetNamesState: MutableState<Set<String>>,
    private val dirtyState: MutableState<Boolean>,
    private val draftSavedState: MutableState<Boolean>,
    private val viewState: MutableState<StudioView>,
    private val sectionState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val entriesState: MutableState<List<StudioLibrary.Entry>>,
) : () -> Unit {
    fun duplicateEntry() {
        // runCatching covers library.duplicate, openWorkspace and refreshWorkspace, so an
        // exception from any of them is caught here instead of reaching the caller.
        val result = runCatching {
            // The id argument is evaluated before openWorkspace runs, so the copy already exists
            // when it is opened, and the list refresh happens only after opening.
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
                id = library.duplicate(entry.id)
            ); refreshWorkspace(library, entriesState, selectedIdState, assetNamesState)
        }
        // A failure in a later step leaves earlier state changes in place; a null error message is
        // concatenated as the text "null".
        result.onFailure { error ->
            messageState.value = "Duplication impossible : " + error.message
        }
    }

    override operator fun invoke() = duplicateEntry()
}

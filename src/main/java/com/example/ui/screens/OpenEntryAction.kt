/*
 * Adapts opening an existing library entry into a no-argument callback that hands the entry's id
 * and the caller's workspace states to openWorkspace. Unlike the duplicate action it has no error
 * handling, so an exception from openWorkspace propagates to whoever invokes it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary

internal class OpenEntryAction(
    private val entry: StudioLibrary.Entry,
    private val library: StudioLibrary,
    private val designState: MutableState<StudioDesign>,
    private val selectedIdState: MutableState<String>,
    private val assetNamesState: MutableState<Set<String>>,
    private val dirtyState: MutableState<Boolean>,
    private val draftSavedState: MutableState<Boolean>,
    private val viewState: MutableState<StudioView>,
    private val sectionState: MutableState<String>,
    private val messageState: MutableState<String>,
) : () -> Unit {
    fun openEntry() {
        // The entry is opened as is, with no copy made and no list refresh afterward.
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
            id = entry.id
        )
    }

    override operator fun invoke() = openEntry()
}

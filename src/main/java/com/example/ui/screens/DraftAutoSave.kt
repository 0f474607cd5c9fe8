/*
 * Saves a pending draft when the surrounding effect is disposed, reading the id, design and dirty
 * flag from shared state at that moment.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary

internal class DraftAutoSave(
    private val latestDraft: State<Triple<String, StudioDesign?, Boolean>>,
    private val library: StudioLibrary,
) : DisposableEffectResult {
    override fun dispose() {
        val (draftId, draftDesign, draftDirty) = latestDraft.value
        if (draftDirty && draftId.isNotBlank() && draftDesign != null) {
            // A failed save is caught and discarded, so dispose does not throw.
            runCatching {
                library.saveDraft(draftId, draftDesign)
            }
        }
    }
}

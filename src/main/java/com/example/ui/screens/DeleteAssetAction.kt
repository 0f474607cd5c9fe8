/*
 * Deletes one named media asset from the entry given by selectedId, unless the current design
 * still refers to it. After the delete call, it reloads the workspace state and then reports the
 * change through the shared tick, dirty and draftSaved holders.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary

internal class DeleteAssetAction(
    private val design: StudioDesign,
    private val name: String,
    private val library: StudioLibrary,
    private val message: MutableState<String>,
    private val selectedId: MutableState<String>,
    private val entries: MutableState<List<StudioLibrary.Entry>>,
    private val assetNames: MutableState<Set<String>>,
    private val tick: MutableIntState,
    private val dirty: MutableState<Boolean>,
    private val draftSaved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Any name still listed by assetRefs blocks deletion. The message explains why, and
        // neither the library nor the state holders are touched.
        if (design.assetRefs().contains(name)) {
            setMessage(
                message,
                "Ce média est utilisé. Retirez-le des champs du design avant de le supprimer.",
            )
            return
        }
        library.deleteAsset(
            selectedId(selectedId),
            name,
        )
        // Refresh runs before changed, so entries and assetNames are reloaded from the library
        // before the change is signalled.
        refreshWorkspace(
            library,
            entries,
            selectedId,
            assetNames,
        )
        changed(
            tick,
            dirty,
            draftSaved,
        )
    }
}

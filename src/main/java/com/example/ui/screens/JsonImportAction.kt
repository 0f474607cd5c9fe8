/*
 * Imports a design from a user-chosen JSON document and opens it for editing. import reads the
 * text off the main thread and hands it to the library, which returns the new design's id. It then
 * refreshes the entry list and asset names and opens that id in the workspace. An exception at any
 * step replaces the message with a refusal, and busy is cleared in every outcome.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JsonImportAction(
    private val library: StudioLibrary,
    private val busy: MutableState<Boolean>,
    private val ctx: Context,
    private val uri: Uri,
    private val entries: MutableState<List<StudioLibrary.Entry>>,
    private val selectedId: MutableState<String>,
    private val assetNames: MutableState<Set<String>>,
    private val message: MutableState<String>,
    private val design: MutableState<StudioDesign>,
    private val dirty: MutableState<Boolean>,
    private val draftSaved: MutableState<Boolean>,
    private val view: MutableState<StudioView>,
    private val section: MutableState<String>,
) {
    suspend fun import() {
        busy.value = true
        try {
            val json = withContext(Dispatchers.IO) { JsonImportTextReader(ctx, uri).read() }
            // Parsing and storing run on the caller's dispatcher, unlike the read above.
            val id = library.importJson(json)
            refreshWorkspace(
                library = library,
                entries = entries,
                selectedId = selectedId,
                assetNames = assetNames,
            )
            // Set before opening the workspace, which receives the same message state.
            message.value = "Design importé. Ajoutez ses médias dans l’onglet Médias."
            openWorkspace(
                library = library,
                designState = design,
                selectedIdState = selectedId,
                assetNamesState = assetNames,
                dirtyState = dirty,
                draftSavedState = draftSaved,
                viewState = view,
                sectionState = section,
                messageState = message,
                id = id,
            )
        } catch (e: Exception) {
            message.value = "Import refusé : ${e.message}"
        } finally {
            busy.value = false
        }
    }
}

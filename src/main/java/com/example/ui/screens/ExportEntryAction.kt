/*
 * Adapts exporting one library entry as JSON into a no-argument callback, handing the caller's
 * coroutine scope, context and message state to studioWorkspaceExportJson.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.studio.StudioLibrary

import kotlinx.coroutines.CoroutineScope

internal class ExportEntryAction(
    private val entry: StudioLibrary.Entry,
    private val coroutine: CoroutineScope,
    private val context: Context,
    private val library: StudioLibrary,
    private val messageState: MutableState<String>
) : () -> Unit {
    fun exportEntry() {
        // Only the entry's id is forwarded, not the entry itself.
        studioWorkspaceExportJson(
            coroutine = coroutine,
            context = context,
            library = library,
            message = messageState,
            id = entry.id
        )
    }

    override operator fun invoke() = exportEntry()
}

/*
 * Renders one library entry in a lazy list as a full-width card tinted with kawarSurface. The card
 * body is drawn by EntryCardContent, which receives the entry, every state holder, the coroutine
 * scope and the context.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import com.example.ui.theme.kawarSurface
import kotlinx.coroutines.CoroutineScope
import android.content.Context

@Composable
internal fun LazyItemScope.StudioWorkspaceEntryItem(
    entry: StudioLibrary.Entry,
    design: MutableState<StudioDesign>,
    library: StudioLibrary,
    selectedId: MutableState<String>,
    assetNames: MutableState<Set<String>>,
    dirty: MutableState<Boolean>,
    view: MutableState<StudioView>,
    section: MutableState<String>,
    entries: MutableState<List<StudioLibrary.Entry>>,
    coroutine: CoroutineScope,
    ctx: Context,
    draftSaved: MutableState<Boolean>,
    message: MutableState<String>,
    confirmDelete: MutableState<String?>,
) {

    Card(colors = CardDefaults.cardColors(containerColor = kawarSurface), modifier = Modifier.fillMaxWidth()) {

        // All fourteen parameters are forwarded unchanged and in declaration order, so a change to
        // either parameter list must be made in both places.
        EntryCardContent(entry, design, library, selectedId, assetNames, dirty, view, section, entries, coroutine, ctx, draftSaved, message, confirmDelete)

    }

}

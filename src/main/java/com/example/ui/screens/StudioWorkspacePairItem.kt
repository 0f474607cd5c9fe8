/*
 * Shows one asset as a row with its name, its size in kilobytes, whether the design references it,
 * and a delete button. The text column takes the remaining width, so the button sits at the right
 * end.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

@Composable
internal fun LazyItemScope.StudioWorkspacePairItem(
    pair: Pair<String, Long>,
    d: StudioDesign,
    library: StudioLibrary,
    selectedId: MutableState<String>,
    entries: MutableState<List<StudioLibrary.Entry>>,
    assetNames: MutableState<Set<String>>,
    dirty: MutableState<Boolean>,
    message: MutableState<String>,
    tick: MutableIntState,
    draftSaved: MutableState<Boolean>,
) {
    // The pair holds the asset name and its size in bytes.
    val (n, size) = pair
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(n, color = kawarTextPrimary)
            // Integer division drops the remainder, so 1536 bytes shows as 1 Ko and anything under
            // 1024 shows as 0 Ko. The name counts as used when it appears in d.assetRefs().
            Text(
                "${size / 1024} Ko" + if (n in d.assetRefs()) " · utilisé" else " · non utilisé",
                color = kawarTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        TextButton(onClick = DeleteAssetAction(d, n, library, message, selectedId, entries, assetNames, tick, dirty, draftSaved)) { StudioWorkspaceDeleteLabel() }
    }
}

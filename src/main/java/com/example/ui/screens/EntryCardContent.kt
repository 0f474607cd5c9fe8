/*
 * Renders one library entry as a card body: a title, a detail line and a horizontally scrollable
 * row of four action buttons. Each click handler is a callable action object kept by remember, so
 * recomposition reuses it until one of its keys changes.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.studio.StudioDesign
import com.example.studio.StudioLibrary
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ColumnScope.EntryCardContent(
    entry: StudioLibrary.Entry,
    design: MutableState<StudioDesign>,
    library: StudioLibrary,
    selectedId: MutableState<String>,
    assetNames: MutableState<Set<String>>,
    dirty: MutableState<Boolean>,
    view: MutableState<StudioView>,
    section: MutableState<String>,
    entries: MutableState<List<StudioLibrary.Entry>>,
    scope: CoroutineScope,
    context: Context,
    draftSaved: MutableState<Boolean>,
    message: MutableState<String>,
    confirmDelete: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // A blank or whitespace-only title falls back to a placeholder label, so the card never
        // shows an empty heading.
        Text(
            if (entry.title.isBlank()) "(sans titre)" else entry.title,
            color = kawarTextPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // For example, wifiName Home at revision 3 gives "Home · version 3 · " followed by
        // updatedAt. Date reads updatedAt as epoch milliseconds, and it is shown as day/month/year
        // hours:minutes.
        Text(
            entry.wifiName + " · version " + entry.revision + " · " +
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(entry.updatedAt)),
            color = kawarTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Horizontal scrolling keeps all four buttons reachable on a narrow card.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A new OpenEntryAction is built only when the entry or one of the keyed holders
            // changes. Otherwise the remembered instance handles clicks.
            TextButton(remember(design, library, selectedId, assetNames, dirty, view, section, entry) { OpenEntryAction(entry, library, design, selectedId, assetNames, dirty, draftSaved, view, section, message) }) { Text("Modifier") }
            // This action also receives the ColumnScope receiver as this, and entries joins its
            // keys.
            TextButton(remember(design, library, selectedId, assetNames, dirty, view, section, entry, entries) { DuplicateEntryAction(this, library, entry, design, selectedId, assetNames, dirty, draftSaved, view, section, message, entries) }) { Text("Publier") }
            // Rebuilt when the scope, the context, the library or the entry changes.
            TextButton(remember(scope, context, library, entry) { ExportEntryAction(entry, scope, context, library, message) }) { Text("Partager") }
            // Tapping does not delete anything directly. The action only receives the entry and
            // the nullable confirmDelete holder.
            TextButton(remember(entry) { ConfirmDeleteAction(entry, confirmDelete) }) { Text("Supprimer") }
        }
    }
}

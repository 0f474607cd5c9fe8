/*
 * Shows a collapsible card of per-path router read timings and an optional slow-load message, and
 * copies a plain-text summary to the system clipboard. A remembered flag, toggled by the header
 * button, controls whether the list and copy button are shown.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ui.RouterReadStatus
import com.example.ui.i18n.tr

@Composable
fun RouterDiagnostics(status: List<RouterReadStatus>, slowMessage: String = "") {
    // Declared before the early return so this remembered slot is created on every composition,
    // including ones that render nothing.
    val expanded = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Nothing renders when there are no statuses and the message is empty or whitespace only.
    if (status.isEmpty() && slowMessage.isBlank()) return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Text(if (expanded.value) "Masquer le diagnostic réseau" else "Diagnostic réseau et charge du routeur")
            }
            if (expanded.value) {
                if (slowMessage.isNotBlank()) Text(slowMessage, style = MaterialTheme.typography.bodySmall)
                status.forEach { item ->
                    val name = item.path.removeSuffix("/print")
                    // For a loading item, only the loading text is shown. Otherwise, 120 ms, 4
                    // rows and error "timeout" give "120 ms • 4 résultat(s) • timeout"; a null
                    // error adds nothing.
                    val state = if (item.loading) "Chargement en cours…" else "${item.elapsedMs} ms • ${item.rows} résultat(s)${item.error?.let { " • $it" }.orEmpty()}"
                    Text("$name\n$state", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                }
                // The report keeps the full path. Each line ends with the error if one is present,
                // else "en cours" while loading, else "OK". It reads only the path, time, row
                // count, error and loading fields.
                KawarOutlinedButton(onClick = {
                    val report = status.joinToString(separator = "\n") { "${it.path}: ${it.elapsedMs} ms, ${it.rows} lignes, ${it.error ?: if (it.loading) "en cours" else "OK"}" }
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Diagnostic MikroTik", report))
                }) { Text("Copier le diagnostic") }
                // The report above is built from those status fields alone, which is what this
                // note states.
                Text(tr("Ce relevé ne copie pas les mots de passe ni la liste des tickets."), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

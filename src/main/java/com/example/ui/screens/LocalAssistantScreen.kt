/*
 * Renders a scrollable, read-only assistant page from values the caller supplies: a title and
 * message, a map of the latest router resource readings, a count of pending operations and a
 * report import status. Each of four sections pairs a short summary with a button that only calls
 * onNavigate with a fixed destination, so the screen keeps no state and sends nothing itself.
 * Blank strings fall back to default French text.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.KawarNavDestination
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning

@Composable
fun LocalAssistantScreen(
    title: String,
    message: String,
    resources: Map<String, String>,
    pendingCount: Int,
    reportStatus: String,
    onNavigate: (KawarNavDestination) -> Unit,
) {
    // Five items with the same padding and spacing; every input is read again on each
    // recomposition.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(kawarBg),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(tr("ASSISTANCE LOCALE"), color = kawarSignal, style = MaterialTheme.typography.labelMedium)
            Text(title.ifBlank { "Votre assistant réseau" }, color = kawarTextPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(message.ifBlank { "Nous vous aidons à lire l’état connu du routeur et à choisir l’action adaptée." }, color = kawarTextSecondary)
            Text(
                tr("Assistant à règles locales, sans IA distante. Il n’envoie aucune commande ni donnée automatiquement. Les mesures ci-dessous sont les dernières reçues."),
                color = kawarTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            // A missing key or non-integer text gives null, and the section then reports no
            // measurement at all, even when free-memory is present.
            val cpu = resources["cpu-load"]?.toIntOrNull()
            val freeMemory = resources["free-memory"]?.toLongOrNull()
            Text(tr("Santé réseau"), color = kawarTextPrimary, style = MaterialTheme.typography.titleLarge)
            Text(
                if (cpu == null) "Aucune mesure disponible." else "CPU : $cpu % • RAM libre : ${freeMemory?.div(1024 * 1024) ?: "?"} Mo",
                color = kawarTextPrimary,
            )
            // Warns only when CPU was parsed, then if the load exceeds 85 or free memory is under
            // 16777216; a missing memory value becomes Long.MAX_VALUE so it never warns alone.
            // Example: cpu 40 with 10485760 free warns, cpu 85 with no memory does not.
            if (cpu != null && (cpu > 85 || (freeMemory ?: Long.MAX_VALUE) < 16L * 1024 * 1024)) {
                Text(
                    tr("Charge élevée lors de la dernière mesure. Évitez les diagnostics simultanés ; inspectez les moniteurs avant de modifier le routeur."),
                    color = kawarWarning,
                )
            }
            // The section buttons only change destination; no router command is issued from this
            // screen.
            KawarOutlinedButton({ onNavigate(KawarNavDestination.TOOLS) }) { Text("Lire les mesures") }
        }
        item {
            Text(tr("File de tickets"), color = kawarTextPrimary, style = MaterialTheme.typography.titleLarge)
            // The count is interpolated as given, so zero still shows the full sentence.
            Text("$pendingCount opération(s) en attente de confirmation du routeur. Une reprise vérifie les noms pour éviter les doublons.", color = kawarTextSecondary)
            KawarOutlinedButton({ onNavigate(KawarNavDestination.GENERATE) }) { Text("Reprendre la création") }
        }
        item {
            Text(tr("Historique des recettes"), color = kawarTextPrimary, style = MaterialTheme.typography.titleLarge)
            // A non-blank status is shown verbatim in place of the default hint.
            Text(reportStatus.ifBlank { "Aucun état d’import disponible. Ouvrez les rapports pour lancer une lecture." }, color = kawarTextSecondary)
            Text(tr("Des recettes à zéro ne prouvent pas l’absence de ventes : les archives doivent être présentes, lisibles et reconnues."), color = kawarTextSecondary)
            KawarOutlinedButton({ onNavigate(KawarNavDestination.REPORTS) }) { Text("Ouvrir les rapports") }
        }
        item {
            Text(tr("Besoin d’un portail ?"), color = kawarTextPrimary, style = MaterialTheme.typography.titleLarge)
            Text(tr("Personnalisez votre page de connexion et exportez les fichiers. Le portail actuel n’est jamais remplacé automatiquement."), color = kawarTextSecondary)
            KawarOutlinedButton({ onNavigate(KawarNavDestination.PORTAL) }) { Text("Personnaliser le portail") }
        }
    }
}

/*
 * Lays out the router health check as a lazy list: a check button, then, once a report exists, its
 * score and metrics, a repair-all button, one card per finding and the routine tools. The
 * auto-archive card at the end is always shown. Findings and tools share one repair path: an
 * action with a confirm text is parked in confirm and runs through onRepair only after the
 * dialog's confirm button, while one without it runs at once. The manual archive button goes
 * through the archive flag and its own dialog in the same way. colorOf gives the severity colour
 * to both metric rows and finding cards, and PageCard is the card frame these router pages share.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikrotik.HealthFinding
import com.example.mikrotik.HealthReport
import com.example.mikrotik.HealthSeverity
import com.example.mikrotik.RepairAction
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning

/**
 * Several button and dialog contents below are taken from labels instead of being written inline.
 */
private val labels = `ComposableSingletons$HealthScreenKt`

// Not HealthScreen.kt: the compiler would name this file's singletons class like the labels holder beside it.

/** The router's health check: its findings by severity, their repairs, and the archive. */
@Composable
fun HealthScreen(
    report: HealthReport?,
    busy: Boolean,
    autoArchive: Boolean,
    onCheck: () -> Unit,
    onRepair: (RepairAction) -> Unit,
    onRepairAll: () -> Unit,
    onAutoArchive: (Boolean) -> Unit,
    onArchive: () -> Unit,
    onResetHotspot: () -> Unit,
    onOpenDowngrade: () -> Unit,
) {
    // confirm holds the action waiting for an answer, with null meaning no dialog; both flags use
    // remember, so they survive recomposition but not a configuration change.
    var confirm by remember { mutableStateOf<RepairAction?>(null) }
    var archive by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Santé", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
            KawarButton(onClick = onCheck, enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                // busy takes precedence, then whether a report already exists decides between
                // first run and rerun.
                Text(if (busy) "Bilan en cours…" else if (report == null) "Lancer le bilan" else "Refaire le bilan")
            }
        }
        if (report != null) {
            item {
                PageCard {
                    // The score is shown out of 100, for example "identity · 87/100".
                    Text("${report.identity} · ${report.score}/100", color = kawarTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    report.metrics.forEach { metric ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(metric.label, color = kawarTextSecondary, modifier = Modifier.weight(1f))
                            androidx.compose.material3.Text(metric.value, color = colorOf(metric.severity), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // Repair-all appears only when report.safeRepairs is non-empty, and it calls
            // onRepairAll directly without a confirmation dialog.
            if (report.safeRepairs.isNotEmpty()) item {
                KawarButton(onClick = onRepairAll, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    labels.`lambda$34500678`()
                    Spacer(Modifier.width(8.dp))
                    labels.`lambda$1319563207`()
                }
            }
            // With no findings this line stands in for the finding cards, which then emit nothing.
            if (report.findings.isEmpty()) item { Text("Aucun problème détecté.", color = kawarTextSecondary) }
            // Finding ids are the lazy keys, so they must be unique within one report; a fix with
            // a confirm text is parked for the dialog, any other goes straight to onRepair.
            items(report.findings, key = { it.id }) { finding ->
                FindingCard(finding, busy, { fix -> if (fix.confirm != null) confirm = fix else onRepair(fix) }, onOpenDowngrade)
            }
            item {
                Text("Actions courantes", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
            }
            // Tool keys get a "tool-" prefix, so a tool and a finding sharing an id still have
            // distinct keys.
            items(report.tools, key = { "tool-" + it.id }) { tool ->
                PageCard {
                    Text(tool.label, color = kawarTextPrimary, fontWeight = FontWeight.SemiBold)
                    Text(tool.description, color = kawarTextSecondary, fontSize = 13.sp)
                    // Same rule as for findings: a tool with a confirm text waits for the dialog,
                    // any other runs immediately.
                    KawarOutlinedButton(onClick = { if (tool.confirm != null) confirm = tool else onRepair(tool) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        Text(tool.label)
                    }
                }
            }
        }
        item {
            PageCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Archivage automatique", color = kawarTextPrimary, fontWeight = FontWeight.SemiBold)
                        Text("Quand le routeur manque de place, les tickets expirés et les ventes de plus de 30 jours partent dans une archive.", color = kawarTextSecondary, fontSize = 13.sp)
                    }
                    // The switch shows the caller's autoArchive and only reports changes; it moves
                    // once the caller passes the new value back.
                    Switch(checked = autoArchive, onCheckedChange = onAutoArchive)
                }
                // Archiving now opens the confirmation dialog rather than calling onArchive
                // directly.
                KawarOutlinedButton(onClick = { archive = true }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = labels.`lambda$767584952`)
                // The hotspot reset calls onResetHotspot straight away and stays enabled while
                // busy.
                KawarOutlinedButton(onClick = onResetHotspot, modifier = Modifier.fillMaxWidth(), content = labels.`lambda$-28857404`)
            }
        }
    }

    // Every exit clears confirm; only the confirm button also calls onRepair with the parked
    // action.
    confirm?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(action.label) },
            text = { Text(action.confirm.orEmpty()) },
            confirmButton = { TextButton(onClick = { confirm = null; onRepair(action) }, content = labels.`lambda$1019102934`) },
            dismissButton = { TextButton(onClick = { confirm = null }, content = labels.`lambda$-1989981777`) },
        )
    }
    // Same pattern for the archive: onArchive runs only from the confirm button, and dismissing
    // just clears the flag.
    if (archive) {
        AlertDialog(
            onDismissRequest = { archive = false },
            title = labels.`lambda$1345327017`,
            text = { Text("Les tickets expirés et les ventes de plus de 30 jours sont copiés dans un fichier d'archive, puis supprimés du routeur. Les tickets en stock et les sessions actives ne sont jamais touchés.") },
            confirmButton = { TextButton(onClick = { archive = false; onArchive() }, content = labels.`lambda$-2119261627`) },
            dismissButton = { TextButton(onClick = { archive = false }, content = labels.`lambda$567465806`) },
        )
    }
}

/**
 * Draws one finding. Its fix button hands the fix to onFix, which in HealthScreen chooses between
 * the dialog and an immediate repair. A link of exactly "downgrade" adds a button to the version
 * page, and any other link value is ignored.
 */
@Composable
private fun FindingCard(finding: HealthFinding, busy: Boolean, onFix: (RepairAction) -> Unit, onOpenDowngrade: () -> Unit) {
    PageCard {
        Text(severityLabel(finding.severity), color = colorOf(finding.severity), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(finding.title, color = kawarTextPrimary, fontWeight = FontWeight.SemiBold)
        Text(finding.detail, color = kawarTextSecondary, fontSize = 13.sp)
        finding.fix?.let { fix ->
            KawarButton(onClick = { onFix(fix) }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = labels.`lambda$-1662976853`)
        }
        if (finding.link == "downgrade") {
            KawarOutlinedButton(onClick = onOpenDowngrade, modifier = Modifier.fillMaxWidth()) { Text("Version de RouterOS") }
        }
    }
}

/** A card of these router pages. */
@Composable
internal fun PageCard(content: @Composable () -> Unit) {
    // Same frame as the dashboard card: full width, surface colour, 16 dp padding and 6 dp
    // spacing.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = kawarSurface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/**
 * Each severity maps to a fixed French word; the when must list every HealthSeverity.
 */
private fun severityLabel(severity: HealthSeverity) = when (severity) {
    HealthSeverity.CRITICAL -> "CRITIQUE"
    HealthSeverity.WARNING -> "ATTENTION"
    HealthSeverity.INFO -> "INFO"
    HealthSeverity.OK -> "OK"
}

/**
 * OK uses the ordinary primary text colour, so only CRITICAL, WARNING and INFO stand out.
 */
private fun colorOf(severity: HealthSeverity) = when (severity) {
    HealthSeverity.CRITICAL -> kawarDanger
    HealthSeverity.WARNING -> kawarWarning
    HealthSeverity.INFO -> kawarSignal
    HealthSeverity.OK -> kawarTextPrimary
}

/*
 * Drives the version downgrade page from a single state object held by the caller; the prepare
 * button asks for a plan, and once state.plan exists its mode decides what is offered. Only AUTO
 * shows a run button. The manual steps card appears for AUTO and MANUAL_ONLY but not for
 * NOT_NEEDED or IMPOSSIBLE. The restore card is always present, so tickets can be put back after a
 * change made either way. All three buttons are disabled while state.busy is true.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikrotik.RouterDowngrade
import com.example.ui.KawarViewModel
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning

/** A RouterOS 7 → 6 change: its checks, the automatic route or the manual guide, then the tickets back. */
@Composable
fun DowngradeScreen(
    state: KawarViewModel.DowngradeState,
    onPrepare: () -> Unit,
    onRun: () -> Unit,
    onRestoreTickets: () -> Unit,
) {
    // plan is read once into a local so the null checks below can smart-cast it.
    val plan = state.plan
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Version de RouterOS", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
            Text("Les tickets sont sauvegardés sur le téléphone avant tout changement de version.", color = kawarTextSecondary, fontSize = 13.sp)
            KawarButton(onClick = onPrepare, enabled = !state.busy, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Préparer le retour en RouterOS 6") }
            // A blank message hides the line entirely instead of leaving an empty gap.
            if (state.message.isNotBlank()) Text(state.message, color = kawarTextSecondary, modifier = Modifier.padding(top = 8.dp))
        }
        if (plan != null) item {
            PageCard {
                Text("RouterOS ${plan.current} → ${plan.target}", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                // Only AUTO is drawn in the primary text colour; the other three modes use the
                // warning colour.
                Text(modeLabel(plan.mode), color = if (plan.mode == RouterDowngrade.Mode.AUTO) kawarTextPrimary else kawarWarning, fontWeight = FontWeight.SemiBold)
                plan.reasons.forEach { Text(it, color = kawarTextSecondary, fontSize = 13.sp) }
                // The run button exists only in AUTO mode, so onRun can never be reached from a
                // manual-only or impossible plan.
                if (plan.mode == RouterDowngrade.Mode.AUTO) {
                    KawarButton(onClick = onRun, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Lancer le retour en RouterOS ${plan.target}") }
                }
            }
        }
        // The manual guide is shown next to the automatic route in AUTO mode too; each step is
        // numbered from 1, so the first reads "1. …".
        if (plan != null && plan.mode != RouterDowngrade.Mode.NOT_NEEDED && plan.mode != RouterDowngrade.Mode.IMPOSSIBLE) item {
            PageCard {
                Text("Méthode manuelle", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                state.steps.forEachIndexed { index, step -> Text("${index + 1}. $step", color = kawarTextSecondary, fontSize = 13.sp) }
            }
        }
        // The restore card ignores the plan and shows even before any plan exists.
        item {
            PageCard {
                Text("Après le changement de version", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                Text("Reconnectez le routeur, puis remettez les tickets et les profils qui manquent. Ceux déjà présents ne sont pas touchés.", color = kawarTextSecondary, fontSize = 13.sp)
                KawarOutlinedButton(onClick = onRestoreTickets, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Restaurer les tickets") }
            }
        }
    }
}

/**
 * Maps each Mode to its French label; as a when expression it must list every Mode value.
 */
private fun modeLabel(mode: RouterDowngrade.Mode) = when (mode) {
    RouterDowngrade.Mode.NOT_NEEDED -> "Aucun changement nécessaire."
    RouterDowngrade.Mode.AUTO -> "Retour automatique possible."
    RouterDowngrade.Mode.MANUAL_ONLY -> "Retour manuel uniquement."
    RouterDowngrade.Mode.IMPOSSIBLE -> "Retour impossible."
}


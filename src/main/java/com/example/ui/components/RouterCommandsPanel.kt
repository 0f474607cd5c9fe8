/*
 * Renders a modal dialog that walks the user through turning a DNS-based adult-content filter on
 * or off for one router. Everything it shows comes from the RouterCommandState it receives, and
 * every action goes out through the callbacks it fires. The dialog has three stages read from that
 * state: with no plan yet, the user picks a hotspot interface and previews; with a plan present,
 * the user accepts the changes and applies them; with canRestore true, the shield counts as active
 * and can be disabled. Only three pieces of local state exist: the chosen interface, the
 * acceptance checkbox, and whether the disable confirmation is open. ProtectionPoint and StepRow
 * are private row builders for the explanatory bullets and the numbered step indicator.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikrotik.RouterCommandState
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceVariant
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning

/**
 * Used as the main dialog title.
 */
const val SAFE_WIFI_NAME: String = "Bouclier Wi-Fi Sain"

@Composable
fun RouterCommandsPanel(
    router: String,
    state: RouterCommandState,
    onPreview: (String) -> Unit,
    onApply: () -> Unit,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on state.interfaces, so a new interface list resets the choice to its first entry. An
    // empty list gives an empty string, which keeps the confirm button disabled.
    var iface by remember(state.interfaces) { mutableStateOf(state.interfaces.firstOrNull().orEmpty()) }
    // Keyed on state.plan, so every new or cleared plan unchecks the box, and the user must accept
    // again before applying.
    var accepted by remember(state.plan) { mutableStateOf(false) }
    // Not keyed, so it survives state changes. It only flips through the disable button and the
    // confirmation dialog's own buttons.
    var confirmDisable by remember { mutableStateOf(false) }
    // Shield green.
    val accent = Color(0xFF16A34A)
    // A restorable backup means the shield is currently active.
    val shieldActive = state.canRestore
    // Outside taps and back only dismiss when not busy, matching the disabled Fermer button, so
    // neither path closes the dialog while an operation is running.
    AlertDialog(
        onDismissRequest = { if (!state.busy) onDismiss() },
        icon = {
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(accent, Color(0xFF0EA5E9)))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Shield, null, Modifier.size(30.dp), tint = Color.White)
            }
        },
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(SAFE_WIFI_NAME, fontWeight = FontWeight.Bold, color = kawarTextPrimary)
                Text(
                    text = if (shieldActive) "Actif sur $router" else
                        "Bloquez les sites pour adultes sur votre Wi-Fi",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (shieldActive) accent else kawarTextSecondary,
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // What we do, and what we don't.
                Surface(shape = RoundedCornerShape(14.dp), color = accent.copy(alpha = 0.08f)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tr("Ce que nous faisons pour vous"), color = accent, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge)
                        // The raw strings go to ProtectionPoint unchanged, and ProtectionPoint
                        // passes them through tr itself.
                        ProtectionPoint(Icons.Default.Block, accent,
                            "Nous bloquons les sites pornographiques et pour adultes connus pour tous les clients connectés à votre hotspot.")
                        ProtectionPoint(Icons.Default.Bolt, accent,
                            "Gratuit, sans abonnement supplémentaire : le filtre utilise les DNS « Cloudflare for Families » (1.1.1.3).")
                        ProtectionPoint(Icons.Default.Restore, accent,
                            "Nous sauvegardons votre configuration avant de toucher à quoi que ce soit : un bouton la rétablit à tout moment.")
                        ProtectionPoint(Icons.Default.HealthAndSafety, accent,
                            "Garde-fou permanent : si le service de filtrage ne répond plus, votre MikroTik suspend lui-même le filtre en moins d'une minute. Internet reste disponible, et le filtre revient automatiquement ensuite.")
                    }
                }
                // This second block lists known limits, using the same layout as the block above
                // with the warning tint.
                Surface(shape = RoundedCornerShape(14.dp), color = kawarWarning.copy(alpha = 0.08f)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tr("À savoir, honnêtement"), color = kawarWarning,
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                        ProtectionPoint(Icons.Default.Info, kawarWarning,
                            "Un client qui utilise un VPN ou un « DNS privé » sur son téléphone peut contourner le filtre.")
                        ProtectionPoint(Icons.Default.Info, kawarWarning,
                            "Les vidéos publiées sur des réseaux autorisés (ex. réseaux sociaux) ne sont pas analysées une à une.")
                    }
                }

                // Steps.
                StepRow(accent, 1, "Choisir le réseau du hotspot",
                    done = state.plan != null || shieldActive, current = state.plan == null && !shieldActive)
                // Interface selection appears only in the first stage. The empty-list warning is
                // suppressed while busy, so it shows only when nothing is pending and the list is
                // still empty.
                if (!shieldActive && state.plan == null) {
                    if (state.interfaces.isEmpty() && !state.busy) {
                        Text(tr("Aucun serveur hotspot trouvé sur ce routeur."),
                            color = kawarDanger, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // There is one chip per interface. Tapping a chip only changes the local
                        // iface, and nothing is sent until the confirm button runs onPreview. The
                        // Wifi icon marks the selected chip.
                        state.interfaces.forEach { name ->
                            FilterChip(
                                selected = iface == name,
                                onClick = { iface = name },
                                enabled = !state.busy,
                                label = { Text(name) },
                                leadingIcon = {
                                    if (iface == name) Icon(Icons.Default.Wifi, null, Modifier.size(16.dp))
                                },
                            )
                        }
                    }
                }

                // Step 2 is current whenever a plan exists. If shieldActive is also true, the step
                // is both done and current: StepRow then draws the done circle but still bolds the
                // label.
                StepRow(accent, 2, "Vérifier et confirmer",
                    done = shieldActive, current = state.plan != null)
                // The text shows plan.iface, the interface the plan was built for, rather than the
                // local selection.
                state.plan?.let { plan ->
                    Text(
                        "Sur ${plan.iface}, nous remplaçons les DNS du routeur par 1.1.1.3 et " +
                            "1.0.0.3, puis nous ajoutons deux règles qui obligent les clients " +
                            "connectés à passer par ce filtre.",
                        style = MaterialTheme.typography.bodySmall, color = kawarTextPrimary,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking this is required to enable the apply button. It is disabled
                        // while busy and reset whenever the plan changes.
                        Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !state.busy)
                        Text(tr("J'accepte ces changements et je garde un accès de secours au routeur " +
                                "(Winbox ou câble)."),
                            style = MaterialTheme.typography.bodySmall, color = kawarTextPrimary)
                    }
                }
                // Step 3 is never marked done. It becomes current only once the shield is active,
                // at the same moment the test hint below appears.
                StepRow(accent, 3, "Tester depuis un téléphone client",
                    done = false, current = shieldActive)
                if (shieldActive) {
                    // The test hint shows only while shieldActive, which is the same condition
                    // that makes step 3 current.
                    Text(tr("Ouvrez nudity.testcategory.com depuis un téléphone connecté au hotspot : " +
                            "la page doit être bloquée. Un site normal doit s'ouvrir."),
                        style = MaterialTheme.typography.bodySmall, color = kawarTextSecondary)
                }

                // The progress bar tracks state.busy alone, the same flag that disables the chips,
                // checkbox and buttons.
                if (state.busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Any non-blank message from the state is shown as-is in a tinted box. Empty or
                // whitespace-only messages hide the box.
                if (state.message.isNotBlank()) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = kawarSurfaceVariant,
                    ) {
                        Text(state.message, modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall, color = kawarTextPrimary)
                    }
                }
                // Disabling goes through confirmDisable rather than calling onRestore directly, so
                // the second dialog below must be confirmed first.
                if (state.canRestore) {
                    KawarOutlinedButton(
                        onClick = { confirmDisable = true },
                        enabled = !state.busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Icon(Icons.Default.Restore, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Désactiver le bouclier")
                    }
                }
                // This note is always shown at the bottom, whatever the stage.
                Text(
                    tr("Conservez l'application installée tant que le bouclier est actif : " +
                        "la sauvegarde de vos anciens réglages est gardée sur ce téléphone."),
                    style = MaterialTheme.typography.bodySmall, color = kawarTextMuted,
                )
            }
        },
        confirmButton = {
            if (!state.canRestore) KawarButton(
                enabled = !state.busy && iface.isNotEmpty() && (state.plan == null || accepted),
                onClick = { if (state.plan == null) onPreview(iface) else onApply() },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                // The confirm button, shown only while canRestore is false, has two modes chosen
                // by plan == null. In preview mode it shows the Search icon and calls onPreview
                // with the local iface; in apply mode it shows the Shield icon and calls onApply.
                // It is enabled only when not busy, iface is non-empty and, in apply mode, the
                // checkbox is ticked. For example, with a plan present and accepted false, it
                // stays disabled.
                Icon(if (state.plan == null) Icons.Default.Search else Icons.Default.Shield, null)
                Spacer(Modifier.width(6.dp))
                Text(if (state.plan == null) "Vérifier mon routeur" else "Activer le bouclier",
                    fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.busy) { Text("Fermer") }
        },
        containerColor = kawarSurface,
    )

    // Drawn on top of the main dialog while confirmDisable is true. Confirming clears the flag
    // before calling onRestore, so the confirmation closes in the same click that starts the
    // restore. Its buttons are not gated on busy.
    if (confirmDisable) AlertDialog(
        onDismissRequest = { confirmDisable = false },
        confirmButton = {
            KawarButton(onClick = {
                confirmDisable = false
                onRestore()
            }) { Text("Restaurer") }
        },
        dismissButton = {
            TextButton(onClick = { confirmDisable = false }) { Text("Annuler") }
        },
        title = { Text("Désactiver le bouclier sur $router ?") },
        text = {
            Text(
                "Les règles du bouclier seront supprimées et les réglages d'origine remis (DNS et " +
                    "paramètres DHCP). Les éléments déjà modifiés par vous ou par un autre " +
                    "administrateur depuis seront listés au lieu d'être écrasés. Les clients " +
                    "connectés conserveront les anciens DNS jusqu'à reconnexion.",
            )
        },
    )
}

/**
 * Builds one bullet: a tinted icon beside body text passed through tr. Top alignment keeps the
 * icon level with the first line when the text wraps. The 2dp top padding sits inside the 18dp
 * box, so it nudges the glyph down rather than growing the row.
 */
@Composable
private fun ProtectionPoint(icon: ImageVector, tint: Color, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(tr(text), style = MaterialTheme.typography.bodySmall, color = kawarTextPrimary)
    }
}

/**
 * Builds one numbered step. The circle picks its look in priority order done, then current, then
 * other. Done shows a white check on the given color; current shows the white number on
 * kawarSignal; otherwise a muted number sits on kawarSurfaceVariant. For example, number 2 with
 * done false and current true draws a white 2 on kawarSignal.
 */
@Composable
private fun StepRow(color: Color, number: Int, label: String, done: Boolean, current: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(26.dp).clip(CircleShape)
                .background(if (done) color else if (current) kawarSignal else kawarSurfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (done) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = Color.White)
            else Text("$number", color = if (current) Color.White else kawarTextSecondary,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // The label uses the primary color when current or done, but is SemiBold only when
        // current, so a step that is both done and current still stands out.
        Text(tr(label), fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
            color = if (current || done) kawarTextPrimary else kawarTextSecondary)
    }
}

/*
 * Renders a composable block for the VPN remote-access option and decides, from a possibly null
 * snapshot, whether the option is included in the user's plan. It shows only when VpnPresentation
 * marks it visible or a VPN session from KawarVpn.status is running. When the option is not
 * included, it lists the plans that carry the VPN, builds a WhatsApp request link from the
 * configured support phone, and offers a disconnect button while a tunnel runs. When the option is
 * included, a toggle reveals VpnCard for copying the code by hand.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import com.example.data.KawarVpn
import com.example.data.VpnPresentation
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarSurfaceVariant
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning
import com.example.util.KawarLinks

import kotlinx.coroutines.launch

/**
 * Bloc de l'option VPN : statut d'inclusion dans le forfait, avantages,
 * demande de l'option par WhatsApp et copie manuelle du code.
 */
@Composable
fun VpnSubscriptionBlock(
    repository: CentralRepository,
    snapshot: CentralSnapshot?,
    color: Color,
) {
    // Rebuilt from the snapshot on every recomposition; only its visible flag is read here.
    val entitlement = VpnPresentation(snapshot)
    // collectAsState without an initial value requires a StateFlow, so the current status is
    // available at once. A change in running recomposes the block, which can make it appear or
    // disappear.
    val status by KawarVpn.status.collectAsState()
    // Masqué sauf si la présentation est visible ou qu'une session est en cours.
    if (!entitlement.visible && !status.running) return
    // Everything below runs only after the visibility check. When the block returns early, the
    // remembered busy and error values leave composition, so they start fresh when it shows again.
    val context = LocalContext.current
    // The scope is tied to this composition, so a pending disconnect is cancelled if the block
    // leaves the screen. Its finally step still runs.
    val scope = rememberCoroutineScope()
    // This flag selects the badge colour and text, whether the upgrade section is shown, and
    // whether the manual-copy toggle is shown.
    val included = VpnEntitlement.included(snapshot)
    // Plan names are joined with " · " for display. An empty list switches the text to the
    // WhatsApp hint instead.
    val plans = VpnEntitlement.plansWithVpn(snapshot)
    // Set while a disconnect coroutine runs, so a second tap cannot start another disconnect.
    var busy by remember { mutableStateOf(false) }
    // Holds an untranslated French message that is passed through tr only when displayed. A blank
    // value means no error line is drawn.
    var error by remember { mutableStateOf("") }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("vpn-block"),
    ) {
        Text(
            text = tr("OPTION VPN · INSTALLATION MANUELLE"),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
        // The border uses the caller's accent colour at 35% opacity, which ties the card to the
        // section header colour.
        Card(
            colors = CardDefaults.cardColors(containerColor = kawarSurfaceVariant),
            border = BorderStroke(1.dp, color.copy(alpha = 0.35f)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(20.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.Filled.VpnLock, contentDescription = null, tint = color, modifier = Modifier.size(30.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(tr("VPN · Accès distant MikroTik"), color = kawarTextPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(
                            tr("Gérez votre routeur RouterOS 6 ou 7 depuis n’importe où, par un tunnel privé."),
                            color = kawarTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The accent colour means "Inclus" and the warning colour means "Option Pro".
                    // The pill background is the same colour at 14% opacity.
                    val badge = if (included) color else kawarWarning
                    Surface(shape = RoundedCornerShape(50), color = badge.copy(alpha = 0.14f)) {
                        Text(
                            text = tr(if (included) "Inclus" else "Option Pro"),
                            color = badge,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                                .testTag("vpn-entitlement"),
                        )
                    }
                }
                // These French strings serve as translation keys, so each is passed through tr at
                // render time rather than stored translated.
                listOf(
                    "Tunnel chiffré vers votre routeur uniquement (WireGuard sur RouterOS 7, OpenVPN sur RouterOS 6)",
                    "Votre navigation Internet n’est pas redirigée",
                    "Jusqu’à 6 téléphones en même temps par routeur, accès renouvelé toutes les 5 minutes",
                ).forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
                        Text(tr(item), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The upgrade section appears only when the option is not included, even if a
                // session is currently running.
                if (!included) {
                    HorizontalDivider(color = kawarSurfaceBorder)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.Lock, contentDescription = null, tint = kawarWarning, modifier = Modifier.size(16.dp))
                        // A null snapshot or an inactive one gives the "subscription required"
                        // text. Only an active snapshot gives the "plan lacks VPN" text.
                        Text(
                            text = tr(if (snapshot?.active == true) "Votre forfait actuel n’inclut pas le VPN." else "Le VPN nécessite un abonnement actif."),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (plans.isNotEmpty()) {
                        Text(
                            text = tr("Forfaits incluant le VPN :") + " " + plans.joinToString(" · "),
                            color = kawarTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(
                            tr("Écrivez-nous sur WhatsApp pour ajouter l’option VPN à votre forfait."),
                            color = kawarTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The regex accepts a plus sign, a non-zero digit, then 7 to 14 more digits.
                    // For example, "+22501234567" passes and becomes wa.me/22501234567 after
                    // drop(1) removes the plus. With org.json, optString returns an empty string
                    // for a missing key, which fails the match. A null snapshot or null settings
                    // gives null, which is also rejected. A missing email becomes an empty string
                    // in the message, and Uri.encode escapes the message for the query.
                    // KawarLinks.open returning false records an error.
                    KawarButton(
                        onClick = {
                            val phone = snapshot?.settings?.optString("supportPhone")
                            if (phone == null || !Regex("\\+[1-9][0-9]{7,14}").matches(phone)) {
                                error = "Le numéro de l’assistance n’est pas configuré."
                                return@KawarButton
                            }
                            val email = snapshot?.member?.optString("email")
                            val message = "Bonjour, je souhaite ajouter l’option VPN accès distant (forfait Pro) à mon compte KAWAR CONNECT+ ${email.orEmpty()}."
                            val url = "https://wa.me/${phone.drop(1)}?text=${Uri.encode(message)}"
                            if (!KawarLinks.open(context, url)) error = "Impossible d’ouvrir WhatsApp ou le navigateur."
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = color,
                            contentColor = kawarBg,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("vpn-upgrade"),
                    ) { Text(tr("Demander l’option VPN sur WhatsApp")) }
                    // Disconnect is offered only while a session is running, and the block stays
                    // visible in that case even if the presentation is hidden.
                    if (status.running) {
                        KawarOutlinedButton(
                            onClick = {
                                busy = true
                                scope.launch {
                                    // try/finally resets busy whether disconnect completes,
                                    // throws, or is cancelled with the scope, so the button cannot
                                    // stay disabled.
                                    try {
                                        KawarVpn.disconnect(repository)
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(tr("Déconnecter maintenant")) }
                    }
                    // The stored French message is translated here, so the same key works in every
                    // language tr supports.
                    if (error.isNotBlank()) Text(tr(error), color = kawarWarning, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Installation manuelle : visible uniquement avec l'option incluse.
        if (included) {
            // Remembered inside the included branch. If included turns false, this state is
            // dropped, and the section starts collapsed when it returns.
            var manualOpen by remember { mutableStateOf(false) }
            KawarOutlinedButton(
                onClick = { manualOpen = !manualOpen },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vpn-manual-toggle"),
            ) {
                // The label flips with the state, so one button both opens and closes the manual
                // section.
                Text(tr(if (manualOpen) "Masquer la copie manuelle du code" else "Copie manuelle du code (RouterOS 6 et 7)"))
            }
            if (manualOpen) {
                // Composed only while the section is open, so VpnCard's content is not created
                // until the user asks for it.
                VpnCard(repository = repository, snapshot = snapshot)
            }
        }
    }
}

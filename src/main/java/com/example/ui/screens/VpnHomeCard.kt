/*
 * Renders the home-screen VPN card and starts or stops the phone's tunnel to a MikroTik router
 * from it. VpnHomeCard decides from the central snapshot and the live KawarVpn status whether the
 * card shows at all. It picks the active router, offers an automatic install through onDeploy, and
 * toggles the connection. Starting a tunnel goes through VpnService.prepare, and then through the
 * consent launcher when the system asks for consent, before reaching the private connect helper.
 * That helper runs KawarVpn.connect in the card's coroutine scope and reports back through busy
 * and notice state setters owned by the card. The top-level composable vals hold fixed labels and
 * dialog bodies, passed through tr for translation.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import com.example.data.KawarVpn
import com.example.data.VpnPresentation
import com.example.mikrotik.VpnAutoDeploy
import com.example.ui.KawarViewModel
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Contenus fixes des boutons et dialogues de la carte VPN.
val versionQuestion: @Composable () -> Unit =
        {
            Text(text = tr("Quelle version de RouterOS ?"))
        }

/**
 * Explains why the RouterOS version must be asked when it cannot be read from the router, and that
 * both major versions are supported.
 */
val versionHelp: @Composable () -> Unit =
        {
            Text(
                    text =
                            tr(
                                    "L'application n'a pas pu lire la version de votre MikroTik. Elle est visible dans Winbox, en haut de la fenêtre. Le VPN fonctionne sur RouterOS 6 et sur RouterOS 7."
                            )
            )
        }

/**
 * The RowScope receiver lets this lambda, and the other RowScope labels below, be passed directly
 * as the content slot of a Material button.
 */
val cancelButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("Annuler"))
        }

val routerOs6Label: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("RouterOS 6"))
        }

val routerOs7Label: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("RouterOS 7"))
        }

/**
 * Green pill text that the header row at the top of the card passes as the Surface content, so the
 * pill and its padding stay consistent wherever it is reused.
 */
val routerOsSupportLabel: @Composable () -> Unit =
        {
            Text(
                    text = tr("RouterOS 6 et 7"),
                    style = MaterialTheme.typography.labelMedium,
                    color = kawarSuccess,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }

val seePlansLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("Voir les forfaits avec VPN"))
        }

/**
 * Icon, spacer and text all use the danger tint, so the destructive action reads as one red unit
 * inside a button row.
 */
val removeVpnButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(
            Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = kawarDanger
        )
        Spacer(Modifier.width(6.dp))
        Text(text = tr("Retirer le VPN de ce MikroTik"), color = kawarDanger)
    }

val removeConfirmTitle: @Composable () -> Unit =
    {
        Text(text = tr("Retirer le VPN de ce MikroTik ?"))
    }

/**
 * Sets out for the user exactly which router items a removal deletes and which it leaves alone,
 * before they confirm.
 */
val removeConfirmBody: @Composable () -> Unit =
    {
        Text(
            text = tr(
                "Seuls les éléments posés par KAWAR (tunnel, adresse, route, 2 règles de pare-feu) sont supprimés. Le hotspot, Internet et vos autres réglages ne sont pas touchés. Vous pourrez réinstaller le VPN à tout moment."
            )
        )
    }

val removeLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = tr("Retirer"))
    }

val dialogCancelButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = tr("Annuler"))
    }

val manualCopyLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = tr("Copie manuelle du code et aide"))
    }

/**
 * Carte VPN **guidée** pour l'écran d'accueil.
 *
 * Liste les MikroTik actifs de la flotte et connecte celui choisi, et propose l'installation
 * automatique du VPN sur le routeur sélectionné.
 *
 * Rendue seulement si la configuration centrale la rend visible ou si un tunnel tourne ;
 * sans VPN inclus dans le forfait, elle renvoie vers l'abonnement.
 */
@Composable
fun VpnHomeCard(
    repository: CentralRepository,
    snapshot: CentralSnapshot?,
    selectedRouter: String?,
    routerVersion: String?,
    deploy: KawarViewModel.VpnDeployState,
    onDeploy: (Int) -> Unit,
    onClearDeploy: () -> Unit,
    onOpenSubscription: () -> Unit,
    autoInstall: Boolean = true,
    forHome: Boolean = false,
    onRemove: (() -> Unit)? = null,
) {
    // The status flow is collected before the visibility checks because each of the three early
    // returns lets a running tunnel keep the card on screen.
    val config = VpnPresentation(snapshot)
    val status by KawarVpn.status.collectAsState()
    // Without a snapshot there is no configuration, entitlement or router list to work from, so
    // nothing is drawn.
    if (snapshot == null) return
    if (!config.visible && !status.running) return
    // forHome skips only the home-visibility flag; the global visible flag above still applies
    // unless a tunnel is running.
    if (!forHome && !config.homeVisible && !status.running) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Entitlement gates everything below the header: without it the card shows only the
    // subscription prompt.
    val entitled = VpnEntitlement.included(snapshot)
    // Only routers whose enabled flag reads true can be listed in the menu or chosen as the active
    // router.
    val routers = snapshot.items("routers").filter { it.optBoolean("enabled") }
    // Holds the id picked in the local dropdown; it is empty until the user picks one, which lets
    // activeId fall back to the first router.
    var explicit by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    // The MutableState object is kept as well as the delegated busy flag, so it can be handed to
    // disconnectVpnHomeCard, which gets the state itself rather than a setter.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var notice by remember { mutableStateOf("") }
    // Remembers which router a connection was requested for while the system consent screen is
    // open; the launcher callback reads it when the result comes back.
    var pendingRouter by remember { mutableStateOf("") }
    var askRouterOs by remember { mutableStateOf(false) }

    // Version majeure de RouterOS déduite de la version transmise (null si inconnue).
    val major = VpnAutoDeploy.majorOf(routerVersion)

    // The result callback runs after the consent activity returns. On RESULT_OK it connects to
    // pendingRouter; any other result leaves the tunnel down and explains why in notice.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            connect(scope, { busy = it }, context, repository, { notice = it }, pendingRouter)
        } else {
            notice = "Autorisation VPN refusée. Aucun tunnel démarré."
        }
    }

    // This dialog opens only when the install button is pressed while the major version is
    // unknown. Each version button closes the dialog first and then calls onDeploy with 6 or 7.
    if (askRouterOs) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { askRouterOs = false },
            confirmButton = {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                ) {
                    KawarButton(onClick = {
                        askRouterOs = false
                        onDeploy(6)
                    }) { Text(tr("J’ai RouterOS 6")) }
                    KawarButton(onClick = {
                        askRouterOs = false
                        onDeploy(7)
                    }) { Text("RouterOS 7") }
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { askRouterOs = false }) {
                    Text(tr("Annuler"))
                }
            },
            text = {
                Text(
                    tr(
                        "Cette version défigure le MikroTik déjà installé (utilisateur, plage VPN, serveur " +
                            "VPN 1701, parefeu) et ajoute un script programmateur. Un RouterOS 6 restreint son " +
                            "accès API par des listes blanches : si la vôtre n’admet pas l’adresse de ce " +
                            "routeur, l’installation s’interrompt après avoir posé le tunnel — les sessions " +
                            "intégrées restent possibles tant que ce tunnel vit, mais elles s’éteignent des " +
                            "qu’il tombe, et son script programmateur ne s’exécute jamais. Sous RouterOS 7, " +
                            "l’installation est complète et immédiate."
                    )
                )
            },
            title = { Text(tr("Quelle version de RouterOS ?")) },
        )
    }

    // Resolution order: the router id derived from selectedRouter, then the dropdown choice if it
    // still matches an enabled router, then the first enabled router, then an empty string. For
    // example, with no selection, explicit = "" and routers [a, b], the result is "a".
    val activeId = selectedRouter?.let(CentralRepository::routerId)
        ?: routers.firstOrNull { it.optString("id") == explicit }?.optString("id")
        ?: routers.firstOrNull()?.optString("id").orEmpty()
    // Le routeur sélectionné transmis l'emporte : le menu local ne sert que lorsqu'aucun
    // routeur n'est sélectionné.
    val overridden = selectedRouter != null

    // The test tag lets UI tests locate the card as a whole.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("vpn-home-card"),
        colors = CardDefaults.cardColors(containerColor = kawarSurface),
        border = BorderStroke(1.dp, kawarSurfaceBorder),
    ) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.VpnLock,
                    contentDescription = null,
                    tint = kawarSignal,
                    modifier = Modifier.size(28.dp),
                )
                // Weight 1f lets the title column take the remaining width, which pushes the
                // RouterOS pill to the right edge.
                androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                    if (config.shows("vpnTitleVisible")) {
                        // ifBlank also covers a title that is configured but empty, not only a
                        // missing one, so the header is never blank when shown.
                        Text(
                            tr(config.text("vpnTitle", "VPN · Accès distant MikroTik").ifBlank { "VPN · Accès distant MikroTik" }),
                            color = kawarTextPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                Surface(
                    shape = RoundedCornerShape(50),
                    color = kawarSuccess.copy(alpha = 0.14f),
                    content = routerOsSupportLabel,
                )
            }
            // The description can be hidden by its flag, and also by configuring it as blank text,
            // which the check just below handles.
            if (config.shows("vpnDescriptionVisible")) {
                val description = config.text(
                    "vpnDescription",
                    "Fonctionne sur RouterOS 6 et 7 · tunnel privé vers votre routeur uniquement. Votre navigation Internet n'est pas redirigée.",
                )
                if (description.isNotBlank()) Text(tr(description), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall)
            }

            // The wording depends on snapshot.active: an active plan without VPN gets a different
            // message than having no active subscription at all.
            if (!entitled) {
                Text(
                    tr(if (snapshot.active) "Votre forfait actuel n'inclut pas le VPN." else "Le VPN nécessite un abonnement actif."),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
                )
                KawarOutlinedButton(onClick = onOpenSubscription, modifier = Modifier.fillMaxWidth()) { Text(tr("Voir mon abonnement")) }
                // Returning from the Card content skips the install section, the router menu and
                // the connect button, so a user who is not entitled cannot start a tunnel from
                // here.
                return@Card
            }

            // Automatic installation needs a router selected elsewhere in the app; otherwise only
            // a hint to connect the router first is shown.
            if (selectedRouter != null) {
                // Both the central autoDeploy flag and the caller's autoInstall parameter must
                // allow it; either one can switch the install section off.
                if (config.autoDeploy && autoInstall) {
                    // The detected major version is appended only when known, for example
                    // "(RouterOS 7)".
                    Text(
                        tr("Étape 1 · Installer le VPN sur votre MikroTik") +
                            (major?.let { " (RouterOS $it)" } ?: ""),
                        color = kawarTextPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Clears the previous deploy result first, so an old message or done state
                    // does not linger over a new attempt. The button stays disabled while a deploy
                    // is running or a tunnel is up.
                    KawarButton(
                        onClick = {
                            onClearDeploy()
                            // Version connue → installation directe ; inconnue → demander
                            // d'abord la version de RouterOS.
                            if (major != null) onDeploy(major) else askRouterOs = true
                        },
                        enabled = !deploy.busy && !status.running,
                        modifier = Modifier.fillMaxWidth().testTag("vpn-auto-install"),
                    ) {
                        Icon(Icons.Filled.AutoFixHigh, contentDescription = null, modifier = Modifier.size(18.dp))
                        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                        Text(tr(if (deploy.busy) "Installation en cours…" else "Installer le VPN sur ce MikroTik"))
                    }
                    // The removal entry appears only when the caller supplies onRemove.
                    if (onRemove != null) {
                        // drop is remembered inside this branch, so its state is reset whenever
                        // the install section leaves the composition.
                        var drop by remember { mutableStateOf(false) }
                        TextButton(
                            onClick = { drop = true },
                            enabled = !deploy.busy && !status.running,
                            modifier = Modifier.testTag("vpn-auto-remove"),
                        ) {
                            Text(tr("Retirer l’interface"), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        if (drop) {
                            androidx.compose.material3.AlertDialog(
                                onDismissRequest = { drop = false },
                                title = { Text(tr("Retirer l’interface VPN ?")) },
                                text = {
                                    Text(
                                        tr(
                                            "Les éléments ajoutés au routeur seront retirés : le réseau VPN et " +
                                                "son parefeu (avec le script programmateur), le serveur VPN 1701, " +
                                                "tous les tunnels « votre téléphone » et la parenthèse « appli » du " +
                                                "parefeu. Les comptes utilisateurs du VPN sont conservés pour " +
                                                "pouvoir les réutiliser ou les retirer séparément.",
                                        ),
                                    )
                                },
                                confirmButton = {
                                    KawarButton(onClick = { drop = false; onRemove() }) {
                                        // The confirm action closes the dialog before calling
                                        // onRemove, so the dialog does not stay open while the
                                        // removal runs.
                                        Text(tr("Retirer"))
                                    }
                                },
                                dismissButton = {
                                    androidx.compose.material3.TextButton(onClick = { drop = false }) { Text(tr("Annuler")) }
                                },
                            )
                        }
                    }
                    if (deploy.busy) {
                        androidx.compose.material3.LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // Message colour follows the deploy state: success when done, secondary while
                    // busy, and warning in every other case, such as a finished attempt that did
                    // not succeed.
                    if (deploy.message.isNotBlank()) {
                        Text(
                            tr(deploy.message),
                            color = if (deploy.done) kawarSuccess
                            else if (deploy.busy) kawarTextSecondary
                            else kawarWarning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    Text(
                        tr("Installation automatique indisponible : utilisez la copie manuelle du code (Mon abonnement)."),
                        color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                Text(
                    tr("Pour installer le VPN automatiquement, connectez d'abord votre MikroTik (sur place, une seule fois)."),
                    color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall,
                )
            }

            // The dropdown is offered only when no router is selected from outside and there are
            // at least two enabled routers. With a single router, activeId already falls back to
            // it.
            if (!overridden && routers.size > 1) {
                androidx.compose.foundation.layout.Box(contentAlignment = Alignment.TopStart) {
                    val current = routers.firstOrNull { it.optString("id") == activeId }
                    // Switching routers is blocked while connecting or disconnecting and while a
                    // tunnel runs, so the tunnel's router cannot change underneath it.
                    KawarOutlinedButton(onClick = { menuOpen = true }, enabled = !busy && !status.running) {
                        // Shows the active router's name, or a generic label when the name is
                        // blank or no router matches.
                        Text(tr(current?.optString("name")?.takeIf(String::isNotBlank) ?: "Mon routeur"))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        routers.forEach { router ->
                            DropdownMenuItem(
                                text = { Text(router.optString("name", router.optString("id"))) },
                                onClick = { explicit = router.optString("id"); menuOpen = false },
                            )
                        }
                    }
                }
            }

            // One button toggles the connection: it disconnects when a tunnel is running and
            // connects to activeId otherwise.
            KawarButton(
                onClick = {
                    if (status.running) {
                        // busy is set synchronously before the coroutine starts, so the button
                        // disables on this same click.
                        busy = true
                        scope.launch { disconnectVpnHomeCard(repository, busyState) }
                    } else {
                        // Saved before prepare because, if consent is needed, the connection is
                        // started later from the launcher callback, which reads pendingRouter.
                        pendingRouter = activeId
                        // VpnService.prepare returns null once the app already holds VPN consent,
                        // so the connection can start at once; otherwise it returns the consent
                        // intent to launch.
                        val intent = VpnService.prepare(context)
                        if (intent == null) {
                            connect(scope, { busy = it }, context, repository, { notice = it }, activeId)
                        } else {
                            launcher.launch(intent)
                        }
                    }
                },
                enabled = !busy && (status.running || (activeId.isNotBlank() && snapshot.active)),
                modifier = Modifier.fillMaxWidth().testTag("vpn-connect"),
            ) {
                Text(
                    tr(
                        when {
                            // The busy label takes priority, so the running and connect labels
                            // never show while an action is in progress.
                            busy -> "Patientez…"
                            status.running -> config.text("vpnDisconnectLabel", "Déconnecter le VPN")
                            else -> "Étape 2 · ${config.text("vpnConnectLabel", "Connecter ce téléphone")}"
                        },
                    ),
                )
            }
            // Status text from the VPN layer is shown as-is through tr, whether the tunnel is up
            // or not.
            if (status.message.isNotBlank()) {
                Text(tr(status.message), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Shows the router-side address to enter in the MikroTik configuration, but only with
            // a live tunnel and the help flag enabled.
            if (status.running && config.shows("vpnConnectionHelpVisible")) {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = kawarSuccess, modifier = Modifier.size(16.dp))
                    Text(
                        tr("Adresse distante à utiliser dans la configuration du MikroTik :") + " " + status.routerIp,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // notice gathers this card's own warnings: a refused consent or the error from a
            // failed connect.
            if (notice.isNotBlank()) {
                Text(tr(notice), color = kawarWarning, style = MaterialTheme.typography.bodySmall)
            }
            // This link stays visible in every entitled state, unlike the subscription button,
            // which appears only when not entitled.
            TextButton(onClick = onOpenSubscription) { Text(tr("Voir la couverture de mon VPN"), color = kawarTextSecondary) }
        }
    }
}

/**
 * State setters are passed as lambdas so this function can update the card's busy and notice
 * without owning them. busy turns true before the coroutine starts and is reset in finally, so it
 * clears after a success and after a failure alike.
 */
private fun connect(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    context: Context,
    repository: CentralRepository,
    setNotice: (String) -> Unit,
    router: String,
) {
    setBusy(true)
    scope.launch {
        try {
            KawarVpn.connect(context, repository, router)
            // A successful connect clears any earlier notice, such as a previous consent refusal.
            setNotice("")
        } catch (e: Exception) {
            // A failure without a message still gives the user a generic "connection impossible"
            // text instead of an empty notice.
            setNotice(e.message ?: "Connexion impossible.")
        } finally {
            setBusy(false)
        }
    }
}

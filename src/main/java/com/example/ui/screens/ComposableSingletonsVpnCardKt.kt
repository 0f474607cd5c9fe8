/*
 * Holds shared composable lambdas for the VPN card's labels, its RouterOS version dialog and an
 * empty placeholder, so call sites can reuse one instance instead of building new lambdas. Each
 * text lambda passes its French string through tr before showing it in Text.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.ui.i18n.tr

internal object ComposableSingletonsVpnCardKt {
    /**
     * Renders nothing, for slots that need content but should stay empty.
     */
    internal val placeholderContent: @Composable () -> Unit = { }

    /**
     * The RowScope receiver fits row-scoped slots such as a button's content.
     */
    internal val fullCodeLabel: @Composable RowScope.() -> Unit = { Text(tr("Code complet (secours)")) }

    internal val removalCodeLabel: @Composable RowScope.() -> Unit = { Text(tr("Code de retrait")) }

    internal val routerOs6Label: @Composable RowScope.() -> Unit = { Text(tr("RouterOS 6")) }

    internal val routerOs7Label: @Composable RowScope.() -> Unit = { Text(tr("RouterOS 7")) }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(tr("Annuler")) }

    internal val copyRemoteAddressLabel: @Composable RowScope.() -> Unit = { Text(tr("Copier l'adresse distante")) }

    internal val disconnectVpnLabel: @Composable RowScope.() -> Unit = { Text(tr("Déconnecter le VPN")) }

    /**
     * With no receiver, this and the next lambda fit plain slots such as a dialog's title and
     * text.
     */
    internal val versionDialogTitle: @Composable () -> Unit = {
        Text(tr("Quelle version de RouterOS ?"))
    }

    internal val versionDialogText: @Composable () -> Unit = {
        Text(tr("Le code dépend de la version de votre MikroTik (visible dans Winbox, en haut de la fenêtre). RouterOS 7 : WireGuard. RouterOS 6 : OpenVPN sécurisé. Sauvegardez votre routeur et ne partagez jamais ce code personnel."))
    }
}

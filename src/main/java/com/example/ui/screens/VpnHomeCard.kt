package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.i18n.tr
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSuccess

// Contenus fixes des boutons et dialogues de la carte VPN.
val versionQuestion: @Composable () -> Unit =
        {
            Text(text = tr("Quelle version de RouterOS ?"))
        }

/**
 * This help text says both RouterOS 6 and 7 are supported, which matches the two choices offered
 * by routerOs6Label and routerOs7Label.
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
 * Lambdas with a RowScope receiver fit the content slots of Material 3 buttons. Plain () -> Unit
 * lambdas fit dialog title and text slots, so a label cannot be swapped between the two kinds
 * without changing its type.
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
 * The padding gives the label room when it sits inside a chip or badge background.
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
 * The icon has a null contentDescription because the text beside it already names the action, so
 * screen readers do not announce it twice. Both icon and text use kawarDanger to mark the action
 * as destructive.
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
 * This text lists exactly what the removal deletes. If the removal starts touching other router
 * items, this wording must change with it.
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

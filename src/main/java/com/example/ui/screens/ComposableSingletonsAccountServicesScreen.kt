/*
 * Holds reusable composable lambdas stored in top-level vals, so every caller passes the same
 * lambda object as a content slot. The receiver type decides where each one fits. RowScope lambdas
 * go into row-based content, LazyItemScope lambdas into lazy list items, and plain lambdas into
 * slots that take no receiver. Because tr is called inside each lambda body, it runs on every
 * composition rather than once when the val is created.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCartCheckout
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextSecondary

// Labels and icons of the subscription and updates pages, built once and reused.

internal val refreshRightsLabel: @Composable RowScope.() -> Unit = @Composable { Text(tr("Actualiser mes droits")) }

internal val startTrialLabel: @Composable RowScope.() -> Unit = @Composable { Text(tr("Démarrer mes 3 jours d’essai")) }

internal val trialNoteItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // Modifier and color are passed by position, so they must stay in the order text, modifier,
    // color.
    Text(
        tr("3 jours d'essai gratuit • Paiement vérifié par notre équipe • Vos accès restent liés à votre compte"),
        Modifier.padding(vertical = 12.dp),
        kawarTextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val noPlanItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(tr("Aucun forfait publié pour le moment."), color = kawarTextSecondary)
}

internal val paymentRequestsTitle: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(tr("Mes demandes de paiement"), color = kawarTextSecondary, style = MaterialTheme.typography.titleSmall)
}

/**
 * This has no RowScope receiver, unlike the other labels, so it cannot use row-only modifiers such
 * as weight.
 */
internal val confirmOrderLabel: @Composable () -> Unit = @Composable { Text(tr("Confirmer ma commande")) }

internal val confirmPaymentLabel: @Composable () -> Unit = @Composable { Text(tr("Confirmer mon paiement")) }

// The installed version is shown as written, untranslated.
internal val updatesTitleItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(tr("Mises à jour"), style = MaterialTheme.typography.titleLarge)
    // The version is a literal, so it must be edited by hand whenever the installed version
    // changes.
    Text("Version installée : 1.9.8 (31)")
}

internal val noReleaseItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(tr("Aucune version publiée n'a pu être vérifiée. Vérifiez la connexion et la configuration du serveur ; cela ne prouve pas que l'application est à jour."))
}

internal val openDownloadLabel: @Composable RowScope.() -> Unit = @Composable { Text(tr("Ouvrir le téléchargement officiel")) }

internal val couponLabel: @Composable () -> Unit = @Composable { Text(tr("Code coupon")) }

// The placeholder is never translated.
internal val couponPlaceholder: @Composable () -> Unit = @Composable { Text("KAWAR-XXXXXX") }

/**
 * A null contentDescription makes accessibility services skip this icon, so the surrounding label
 * must carry its meaning.
 */
internal val couponIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.ConfirmationNumber, null) }

/**
 * This shows the same translated text as claimReferralLabel but is a separate val, so either one
 * can be changed without touching the other.
 */
internal val redeemCouponLabel: @Composable RowScope.() -> Unit = @Composable { Text(tr("Valider")) }

internal val shareReferralLabel: @Composable RowScope.() -> Unit = @Composable {
    // This icon is shrunk to 18.dp with a 6.dp gap, while the other icon labels keep the default
    // icon size and an 8.dp gap.
    Icon(Icons.Default.Share, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(tr("Partager"))
}

internal val sponsorCodeLabel: @Composable () -> Unit = @Composable { Text(tr("Code de mon parrain (facultatif)")) }

internal val claimReferralLabel: @Composable RowScope.() -> Unit = @Composable { Text(tr("Valider")) }

/**
 * Like moreIcon, this icon has no text and no description, so its meaning must come from the
 * control that hosts it.
 */
internal val fewerIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Remove, null) }

internal val moreIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Add, null) }

internal val payWhatsAppLabel: @Composable RowScope.() -> Unit = @Composable {
    // Icon, Spacer and Text are placed side by side only because the caller supplies a row layout.
    Icon(Icons.Default.Chat, null)
    Spacer(Modifier.width(8.dp))
    Text(tr("Payer via WhatsApp"))
}

internal val paidLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.TaskAlt, null)
    Spacer(Modifier.width(8.dp))
    Text(tr("J'ai payé"))
}

internal val orderAddonLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.ShoppingCartCheckout, null)
    Spacer(Modifier.width(8.dp))
    Text(tr("Commander l'ajout"))
}

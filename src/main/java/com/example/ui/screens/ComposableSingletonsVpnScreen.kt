/*
 * Keeps fixed composable lambdas as top-level values, so each caller reuses one instance rather
 * than creating a new lambda on every recomposition. The RowScope lambdas match the content slot
 * of Material3 buttons, and the plain ones fit label, placeholder or title slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.i18n.tr

/**
 * Empty slot contents, for callers whose content parameter needs a value but should draw nothing.
 */
val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}

val emptyRowContent: @Composable RowScope.() -> Unit = {}

/**
 * The icon is 18 dp, followed by a 6 dp gap; the WhatsApp and copy buttons below use an 8 dp gap.
 */
val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, contentDescription = null,
        Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(tr("Partager"))
}

val codeReceivedLabel: @Composable () -> Unit = { Text(tr("Code reçu")) }

/**
 * The code format sample is shown literally, not passed through tr.
 */
val codePlaceholder: @Composable () -> Unit = { Text("KWR-XXXX-XXXX") }

val removeAccessQuestion: @Composable () -> Unit = { Text(tr("Retirer cet accès ?")) }

val removeButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Retirer")) }

val whatsAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Chat, contentDescription = null,
        Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("Envoyer par WhatsApp"))
}

val copyCodeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = null,
        Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("Copier le code"))
}

val personNameLabel: @Composable () -> Unit = { Text(tr("Nom de la personne")) }

/**
 * Same label as removeButtonContent, but drawn in the KawarDanger theme color.
 */
val removeDangerButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Retirer"), color = com.example.ui.theme.KawarDanger)
}

val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Fermer"))
}

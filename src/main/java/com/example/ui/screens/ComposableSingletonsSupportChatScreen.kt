/*
 * Fixed composable pieces for a support chat screen: a progress bar, an intro text, the message
 * field label and a send icon. Because they are top-level vals, one lambda instance serves every
 * recomposition. The LazyItemScope pieces are lazy list items, and the others fit slots that take
 * no receiver.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextSecondary

/**
 * With no progress value given, the bar animates indefinitely and spans the item's full width.
 */
internal val loadingIndicatorItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

/**
 * The 12 dp vertical padding sets the intro apart from the items around it.
 */
internal val supportIntroItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
        tr("Décrivez votre problème en quelques mots. Les informations de votre MikroTik sont jointes automatiquement."),
        color = kawarTextSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 12.dp)
    )
}

internal val messageFieldLabel: @Composable () -> Unit = @Composable { Text(tr("Votre message (jamais de mot de passe)")) }

/**
 * The icon has no text label, so the translated content description is what accessibility services
 * announce.
 */
internal val sendIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = tr("Envoyer")
    )
}

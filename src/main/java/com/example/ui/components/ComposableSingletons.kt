package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.i18n.tr

// Slot lambdas of the router-commands and diagnostics panels, kept as plain top-level values.
// Each lambda is built once at load and reused, so it has no captured state; all text goes through
// tr, so the French literals double as lookup keys and must stay word-for-word.

/**
 * Plain composable, not RowScope, so it can sit outside a button row.
 */
internal val restoreExplanationText: @Composable () -> Unit = {
  Text(text = tr("Nous retirons uniquement les règles ajoutées par KAWAR et remettons vos anciens DNS. Si ces réglages ont été modifiés entre-temps, nous nous arrêtons par sécurité sans rien casser."))
}

/**
 * RowScope receiver lets this fill a button's content slot.
 */
internal val disableButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = tr("Désactiver"))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = tr("Annuler"))
}

/**
 * The 6.dp spacer keeps the icon from touching the label inside the button row.
 */
internal val restoreButtonContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Restore, contentDescription = null)
  Spacer(modifier = Modifier.width(6.dp))
  Text(text = tr("Désactiver et rétablir mes anciens réglages"))
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = tr("Fermer"))
}

internal val copyDiagnosticButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = tr("Copier le diagnostic"))
}

/*
 * Shows a home-screen warning card that invites the user to set up the app lock, and opens the
 * lock settings dialog from its button. Each composition reads AppLockStore.enabled. A local flag
 * shows the dialog, and closing the dialog bumps a counter so the card recomposes and reads the
 * stored lock again.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning
import com.example.ui.theme.kawarWarningContainer

/**
 * Alerte d'accueil : proposer la sécurité à l'utilisateur
 * qui ne l'a pas activée.
 */
@Composable
fun AppLockHomeCard(visible: Boolean) {
    val context = LocalContext.current
    // This flag keeps the card composed while the dialog is open, because the dialog is called
    // below the early return.
    var showSettings by remember { mutableStateOf(false) }

    // AppLockStore est persisté : on lit le verrou "frais" après chaque
    // fermeture de la boîte de dialogue, grâce à un compteur.
    val refresh = remember { mutableIntStateOf(0) }
    // Reading refresh here makes the card recompose after the dialog closes; the counter starts at
    // 0 and only grows, so that test never hides the card. Since && binds tighter than ||, the
    // card hides when visible is false, or when a lock exists and the dialog is closed.
    if (refresh.intValue < 0 || !visible || AppLockStore.enabled(context) && !showSettings) return

    Card(
        modifier = Modifier.fillMaxWidth().testTag("lock-home-card"),
        colors = CardDefaults.cardColors(containerColor = kawarWarningContainer),
        border = BorderStroke(1.dp, kawarWarning.copy(alpha = 0.4f)),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Fingerprint, null, Modifier.size(32.dp), tint = kawarWarning)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(tr("Protégez l'application"), fontWeight = FontWeight.Bold, color = kawarTextPrimary)
                Text(
                    tr("Un code à 4 chiffres ou votre empreinte protège vos routeurs et vos recettes."),
                    style = MaterialTheme.typography.bodySmall, color = kawarTextSecondary,
                )
            }
            // The button only sets the flag; the dialog appears on the next recomposition.
            KawarButton(onClick = { showSettings = true }, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) {
                Text(tr("Sécuriser"))
            }
        }
    }
    if (showSettings) {
        // Dismissing closes the dialog and bumps refresh, for example from 0 to 1. This forces
        // enabled(context) to be read again, so a PIN saved in the dialog hides the card.
        AppLockSettingsDialog(onDismiss = { showSettings = false; refresh.intValue += 1 })
    }
}

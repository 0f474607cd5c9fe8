/*
 * Builds a review screen for repairing a profile's sales script, where nothing is written until
 * the user confirms. The profile's on-login text goes to ProfileRepair.plan along with a rebuild
 * flag set by a checkbox. If planning fails, the screen shows the error. If it succeeds, it shows
 * the explanation and the proposed script, plus a name-typing gate in front of onConfirm. The
 * confirmed result is the incoming profile map plus one extra flag entry; the previewed
 * replacement text itself is not put in that map.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.mikhmon.ProfileRepair
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning

@Composable
fun ProfileRepairPanel(
    profile: Map<String, String>,
    onConfirm: (Map<String, String>) -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on profile, so opening a different profile resets the checkbox to unchecked.
    var rebuild by remember(profile) { mutableStateOf(false) }
    // Re-planned whenever the profile or the checkbox changes; a missing on-login key is planned
    // as an empty string.
    val plan = remember(profile, rebuild) {
        // runCatching turns any exception thrown by plan into a Failure, so a bad script shows a
        // message instead of crashing the composition.
        runCatching { ProfileRepair.plan(profile["on-login"].orEmpty(), replaceCustom = rebuild) }
    }
    var confirmation by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(kawarBg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Réparer les ventes : ${profile["name"]}", color = kawarTextPrimary, style = MaterialTheme.typography.titleLarge)
        Text(tr("Aucune écriture sans votre confirmation. Le script original sera sauvegardé localement sous forme chiffrée."), color = kawarTextSecondary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rebuild, onCheckedChange = { rebuild = it })
            Text(tr("Reconstruire le script et l'expiration pour ce routeur"), color = kawarTextPrimary)
        }
        if (rebuild) Text(tr("Les fonctions personnalisées de on-login seront remplacées. Les tickets et on-logout restent conservés. La variante de date est choisie après lecture de l'horloge réelle."), color = kawarWarning)
        // On failure only the exception message is shown, or nothing if it has none; the confirm
        // controls appear only on success.
        plan.onFailure { Text(it.message.orEmpty(), color = kawarWarning) }.onSuccess { p ->
            Text(p.explanation, color = kawarTextPrimary)
            Text(tr("Nouveau script à examiner"), color = kawarTextSecondary)
            // The height is capped at 240dp with its own scroll, so a long script scrolls inside
            // the box rather than stretching the outer column.
            Text(p.replacement, Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState()).background(kawarSurface).padding(12.dp), color = kawarTextPrimary, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // The user must type the profile name to unlock the write
            KawarTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = { Text(tr("Saisissez le nom du profil pour confirmer")) }, singleLine = true)
            // The match must be exact and non-blank; if the profile has no "name", no typed string
            // can equal null, so the button stays disabled. The added entry holds "true" or
            // "false".
            KawarButton(onClick = { onConfirm(profile + ("kawar-replace-script" to rebuild.toString())) }, enabled = confirmation == profile["name"] && confirmation.isNotBlank()) { Text(tr("Enregistrer avec confirmation")) }
        }
        // Shown in both the success and failure cases, so the panel can always be closed.
        KawarOutlinedButton(onCancel) { Text(tr("Fermer sans écrire")) }
    }
}

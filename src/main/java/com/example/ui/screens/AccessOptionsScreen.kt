package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppOptions
import com.example.data.PanelAccount
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

private val roles = listOf("super", "admin", "operator", "viewer")

/** The super-administrator's space: panel accounts, the app's options and the super-admin password. */
@Composable
fun AccessOptionsScreen(
    accounts: List<PanelAccount>,
    options: AppOptions,
    onAddAccount: (email: String, pass: String, name: String, role: String, country: String, routerCount: Int) -> Unit,
    onToggleAccountEnabled: (PanelAccount) -> Unit,
    onDeleteAccount: (PanelAccount) -> Unit,
    onUpdateRole: (PanelAccount, String) -> Unit,
    onSaveOptions: (AppOptions) -> Unit,
    onUpdateSuperPassword: (String) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Espace super-administrateur", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        item { AddAccountCard(onAddAccount) }
        item { Text("Comptes du panneau", color = kawarTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        items(accounts.size) { AccessOptionsItemContent(accounts, it, onToggleAccountEnabled, onDeleteAccount, onUpdateRole) }
        item { OptionsCard(options, onSaveOptions) }
        item { SuperPasswordCard(onUpdateSuperPassword) }
    }
}

/** One account: its details and, for every account but the protected owner, its role, state and removal. */
@Composable
internal fun AccessOptionsCardContent(
    account: PanelAccount,
    isOwner: Boolean,
    onToggleAccountEnabled: (PanelAccount) -> Unit,
    onDeleteAccount: (PanelAccount) -> Unit,
    rolesList: List<String>,
    onUpdateRole: (PanelAccount, String) -> Unit,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(account.email, color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        Text(
            "${account.name} · ${account.role} · ${if (account.enabled) "actif" else "désactivé"}",
            color = kawarTextSecondary, fontSize = 12.sp,
        )
        if (!isOwner) {
            KawarSegmented(rolesList.map { it to it }, account.role, { onUpdateRole(account, it) })
            Row {
                TextButton(onClick = { onToggleAccountEnabled(account) }) { Text(if (account.enabled) "Désactiver" else "Activer") }
                TextButton(onClick = { onDeleteAccount(account) }) { Text("Supprimer", color = kawarDanger) }
            }
        }
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = kawarSurface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun AddAccountCard(onAddAccount: (String, String, String, String, String, Int) -> Unit) {
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("operator") }
    SettingsCard {
        Text("Ajouter un accès", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        KawarTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail du compte") }, singleLine = true)
        KawarTextField(
            pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe du compte") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
        )
        KawarTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
        KawarSegmented(roles.map { it to it }, role, { role = it })
        KawarButton(onClick = { onAddAccount(email, pass, name, role, "", 1) }, modifier = Modifier.fillMaxWidth()) {
            Text("Ajouter l'accès")
        }
    }
}

@Composable
private fun OptionsCard(options: AppOptions, onSaveOptions: (AppOptions) -> Unit) {
    // Edited locally, then saved together; a change saved elsewhere reloads the form.
    var draft by remember(options) { mutableStateOf(options) }
    // The fields' text as typed, so a cleared whole number can be typed anew.
    val typed = remember(options) { mutableStateMapOf<String, String>() }
    val switches: List<Triple<String, Boolean, (Boolean) -> AppOptions>> = with(draft) {
        listOf(
            Triple("Inscription sur invitation uniquement", inviteOnly) { copy(inviteOnly = it) },
            Triple("Approuver les inscriptions automatiquement", autoApprove) { copy(autoApprove = it) },
            Triple("Les opérateurs génèrent des tickets", operatorCanGenerate) { copy(operatorCanGenerate = it) },
            Triple("Les opérateurs ajoutent des utilisateurs", operatorCanAddUser) { copy(operatorCanAddUser = it) },
            Triple("Les opérateurs suppriment", operatorCanDelete) { copy(operatorCanDelete = it) },
            Triple("Les opérateurs redémarrent le routeur", operatorCanReboot) { copy(operatorCanReboot = it) },
            Triple("Les lecteurs impriment", viewerCanPrint) { copy(viewerCanPrint = it) },
            Triple("Masquer les prix", hidePrices) { copy(hidePrices = it) },
            Triple("Afficher les recettes", showRevenue) { copy(showRevenue = it) },
            Triple("Mode maintenance", maintenanceMode) { copy(maintenanceMode = it) },
            Triple("Forcer SSL", forceSsl) { copy(forceSsl = it) },
            Triple("Refuser les adresses du réseau local", rejectLanHosts) { copy(rejectLanHosts = it) },
            Triple("Commentaire obligatoire", requireComment) { copy(requireComment = it) },
            Triple("Verrouiller sur l'adresse MAC", lockMac) { copy(lockMac = it) },
            Triple("Purger les tickets expirés", autoPurgeExpired) { copy(autoPurgeExpired = it) },
            Triple("Bandeau en direct", liveBanner) { copy(liveBanner = it) },
            Triple("Tableaux compacts", compactTables) { copy(compactTables = it) },
            Triple("Mémoriser la page", rememberPage) { copy(rememberPage = it) },
        )
    }
    // Whole numbers keep their last valid value while the field holds something else.
    val fields: List<Triple<String, String, (String) -> AppOptions>> = with(draft) {
        listOf(
            Triple("Message de maintenance", maintenanceMessage) { copy(maintenanceMessage = it) },
            Triple("Délai de session (minutes)", sessionTimeoutMinutes) { copy(sessionTimeoutMinutes = it) },
            Triple("Titre de l'application", appTitle) { copy(appTitle = it) },
            Triple("Slogan", tagline) { copy(tagline = it) },
            Triple("E-mail d'assistance", supportEmail) { copy(supportEmail = it) },
            Triple("WhatsApp", whatsapp) { copy(whatsapp = it) },
            Triple("Port API par défaut", defaultApiPort) { copy(defaultApiPort = it) },
            Triple("Nom du hotspot", hotspotName) { copy(hotspotName = it) },
            Triple("Devise par défaut", defaultCurrency) { copy(defaultCurrency = it) },
            Triple("Actualisation (secondes)", defaultReloadSec) { copy(defaultReloadSec = it) },
            Triple("Inactivité par défaut", defaultIdleTimeout) { copy(defaultIdleTimeout = it) },
            Triple("Rapport en direct par défaut", defaultLiveReport) { copy(defaultLiveReport = it) },
            Triple("Durée par défaut", defaultTimeLimit) { copy(defaultTimeLimit = it) },
            Triple("Longueur minimale des mots de passe", "$passwordMinLength") { copy(passwordMinLength = it.toIntOrNull() ?: passwordMinLength) },
            Triple("Quantité par défaut", "$defaultQty") { copy(defaultQty = it.toIntOrNull() ?: defaultQty) },
            Triple("Longueur des codes", "$defaultUserLength") { copy(defaultUserLength = it.toIntOrNull() ?: defaultUserLength) },
        )
    }
    SettingsCard {
        Text("Options de l'application", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        Text("Rôle des nouveaux comptes", color = kawarTextSecondary, fontSize = 12.sp)
        KawarSegmented(roles.map { it to it }, draft.defaultRole, { draft = draft.copy(defaultRole = it) })
        switches.forEach { (label, checked, set) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = kawarTextPrimary, fontSize = 13.sp)
                Switch(checked = checked, onCheckedChange = { draft = set(it) })
            }
        }
        fields.forEach { (label, value, set) ->
            KawarTextField(typed[label] ?: value, { typed[label] = it; draft = set(it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        KawarButton(onClick = { onSaveOptions(draft) }, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer les options") }
    }
}

@Composable
private fun SuperPasswordCard(onUpdateSuperPassword: (String) -> Unit) {
    var pass by remember { mutableStateOf("") }
    SettingsCard {
        Text("Mot de passe super-admin", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        KawarTextField(
            pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Nouveau mot de passe super-admin") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
        )
        KawarOutlinedButton(onClick = { onUpdateSuperPassword(pass) }, modifier = Modifier.fillMaxWidth()) {
            Text("Changer le mot de passe super-admin")
        }
    }
}

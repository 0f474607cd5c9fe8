package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.mikhmon.MikhmonScripts
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.components.ProfileRepairPanel
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

internal fun setEditingProfile(state: MutableState<Map<String, String>?>, profile: Map<String, String>?) {
    state.value = profile
}

internal fun setShowDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

internal fun setProfileToDelete(state: MutableState<Map<String, String>?>, profile: Map<String, String>) {
    state.value = profile
}

/** A profile card's body: its pricing, its sales and its actions. */
internal fun ProfileSalesContent(
    onViewReports: (String) -> Unit,
    name: String,
    config: MikhmonScripts.OnLoginConfig,
    isSubmitted: Boolean,
    validity: String,
    sharedUsers: String,
    profileSales: List<MikhmonScripts.SaleRecord>,
    prof: Map<String, String>,
    editingProfile: MutableState<Map<String, String>?>,
    showDialog: MutableState<Boolean>,
    profileToDelete: MutableState<Map<String, String>?>,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(name, color = kawarTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("Prix : ${config.price} · Validité : $validity · Utilisateurs partagés : $sharedUsers", color = kawarTextSecondary)
        if (!isSubmitted) Text("Aucun script de vente Mikhmon", color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall)
        Row { SalesSummary(profileSales).run { invoke() } }
        Row {
            TextButton(ViewReportsAction(onViewReports, name)) { Text("Rapports") }
            TextButton(EditProfileAction(prof, editingProfile, showDialog)) { Text("Modifier") }
            TextButton(DeleteProfileAction(prof, profileToDelete)) { Text("Supprimer", color = kawarDanger) }
        }
    }
}

/** The router's hotspot profiles with their sale settings and sales. */
@Composable
fun ProfilesScreen(
    profiles: List<Map<String, String>>,
    salesReports: List<MikhmonScripts.SaleRecord>,
    onSave: (Map<String, String>?, String, String, String, MikhmonScripts.OnLoginConfig) -> Unit,
    onDelete: (Map<String, String>) -> Unit,
    onRepair: (Map<String, String>) -> Unit,
    onViewReports: (String) -> Unit,
) {
    val repairing = remember { mutableStateOf<Map<String, String>?>(null) }
    val editingProfile = remember { mutableStateOf<Map<String, String>?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    val profileToDelete = remember { mutableStateOf<Map<String, String>?>(null) }

    repairing.value?.let { profile ->
        ProfileRepairPanel(profile, onConfirm = { onRepair(it); repairing.value = null }, onCancel = { repairing.value = null })
        return
    }
    // The form takes the whole page, as the sales points' form does.
    if (showDialog.value) {
        ProfileForm(editingProfile.value, onDismiss = { setShowDialog(showDialog, false) }) { name, rate, shared, config ->
            onSave(editingProfile.value, name, rate, shared, config)
            setShowDialog(showDialog, false)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().background(kawarBg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Profils & tarifs", color = kawarTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            KawarButton({ setEditingProfile(editingProfile, null); setShowDialog(showDialog, true) }, Modifier.fillMaxWidth()) {
                Text("+ Nouveau profil")
            }
        }
        if (profiles.isEmpty()) item { Text("Aucun profil lu sur ce routeur.", color = kawarTextSecondary) }
        items(profiles.size) { index ->
            with(ProfileItemContent(profiles, salesReports, repairing, onViewReports, editingProfile, showDialog, profileToDelete)) {
                invoke(index)
            }
        }
    }

    profileToDelete.value?.let { profile ->
        AlertDialog(
            onDismissRequest = { profileToDelete.value = null },
            text = { Text("Supprimer le profil « ${profile["name"]} » du routeur ? Les utilisateurs qui l'utilisent restent en place.") },
            confirmButton = { TextButton({ onDelete(profile); profileToDelete.value = null }) { Text("Confirmer", color = kawarDanger) } },
            dismissButton = { TextButton({ profileToDelete.value = null }) { Text("Annuler") } },
        )
    }
}

/** Add or edit form; the fields start from the profile's router values and its on-login header. */
@Composable
private fun ProfileForm(
    profile: Map<String, String>?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, MikhmonScripts.OnLoginConfig) -> Unit,
) {
    val current = remember(profile) { MikhmonScripts.parseOnLogin(profile?.get("on-login")) }
    val name = remember(profile) { mutableStateOf(profile?.get("name").orEmpty()) }
    val price = remember(profile) { mutableStateOf(current.price) }
    val validity = remember(profile) { mutableStateOf(current.validity) }
    val shared = remember(profile) { mutableStateOf(profile?.get("shared-users") ?: "1") }
    val rate = remember(profile) { mutableStateOf(profile?.get("rate-limit").orEmpty()) }
    // New profiles record their sales and remove users on expiry.
    val mode = remember(profile) { mutableStateOf(if (profile == null) "remc" else current.expMode) }
    Column(
        Modifier.fillMaxSize().background(kawarBg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (profile == null) "Nouveau profil" else "Modifier le profil",
            color = kawarTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
        )
        KawarTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Nom du profil") }, singleLine = true)
        KawarTextField(price.value, { price.value = it }, Modifier.fillMaxWidth(), label = { Text("Prix") }, singleLine = true)
        KawarTextField(validity.value, { validity.value = it }, Modifier.fillMaxWidth(), label = { Text("Validité (ex. 1d, 3h)") }, singleLine = true)
        KawarTextField(shared.value, { shared.value = it }, Modifier.fillMaxWidth(), label = { Text("Utilisateurs partagés") }, singleLine = true)
        KawarTextField(rate.value, { rate.value = it }, Modifier.fillMaxWidth(), label = { Text("Débit (ex. 2M/3M)") }, singleLine = true)
        KawarSegmented(
            listOf("remc" to "Supprimer", "ntfc" to "Bloquer", "0" to "Sans expiration"),
            mode.value,
            { mode.value = it },
        )
        KawarButton(
            { onSave(name.value, rate.value, shared.value, current.copy(expMode = mode.value, price = price.value.trim(), validity = validity.value.trim())) },
            Modifier.fillMaxWidth(),
            enabled = name.value.isNotBlank(),
        ) { Text("Enregistrer") }
        KawarOutlinedButton(onDismiss, Modifier.fillMaxWidth()) { Text("Annuler") }
    }
}

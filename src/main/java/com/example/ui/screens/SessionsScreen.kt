package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.RouterSession
import com.example.mikrotik.DiscoveredRouter
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.components.NearbyRoutersPanel
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/** Saved routers: connect to one, add, edit, delete, import a config.php, find routers nearby. */
@Composable
fun SessionsScreen(
    sessions: List<RouterSession>,
    activeSession: RouterSession?,
    nearby: List<DiscoveredRouter>,
    scanning: Boolean,
    onSelectSession: (RouterSession) -> Unit,
    onSave: (session: RouterSession, password: String, previousName: String?) -> Unit,
    onDelete: (RouterSession) -> Unit,
    onImportConfig: (String) -> Unit,
    onScan: () -> Unit,
    onConnectNearby: (DiscoveredRouter) -> Unit,
    backup: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val editingSession = remember { mutableStateOf<RouterSession?>(null) }
    val showEditDialog = remember { mutableStateOf(false) }
    val sessionToDelete = remember { mutableStateOf<RouterSession?>(null) }
    // A router found nearby prefills the add dialog.
    val draft = remember { mutableStateOf<RouterSession?>(null) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.bufferedReader()?.use { reader -> onImportConfig(reader.readText()) } }
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Routeurs", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                KawarButton(
                    onClick = { editingSession.value = null; draft.value = null; showEditDialog.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Ajouter un routeur") }
                KawarOutlinedButton(onClick = { importer.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Importer config.php")
                }
                NearbyRoutersPanel(nearby, scanning, sessions, onScan, onConnectNearby) { router ->
                    editingSession.value = null
                    draft.value = RouterSession(router.identity.ifBlank { router.ip }, iphost = router.ip)
                    showEditDialog.value = true
                }
            }
        }
        // The form opens above the list, in place of a dialog, so the list stays in view.
        if (showEditDialog.value) item {
            SessionEditForm(editingSession.value ?: draft.value, editingSession.value == null, onDismiss = { showEditDialog.value = false }) { session, password ->
                onSave(session, password, editingSession.value?.name)
                showEditDialog.value = false
            }
        }
        if (sessions.isEmpty()) item { Text("Aucun routeur enregistré.", color = kawarTextSecondary) }
        val content = SessionItemContent(sessions, activeSession, onSelectSession, editingSession, showEditDialog, sessionToDelete)
        items(sessions.size) { index -> content(this, index) }
        item { backup() }
    }

    sessionToDelete.value?.let { session ->
        AlertDialog(
            onDismissRequest = { sessionToDelete.value = null },
            title = { Text("Supprimer ce routeur ?") },
            text = { Text("« ${session.name} » sera retiré de la liste.") },
            confirmButton = {
                TextButton(onClick = { onDelete(session); sessionToDelete.value = null }) { Text("Supprimer", color = kawarDanger) }
            },
            dismissButton = { TextButton(onClick = { sessionToDelete.value = null }) { Text("Annuler") } },
        )
    }
}

/** One saved router's card: its address and the connect, edit and delete actions. */
@Composable
internal fun SessionCardContent(
    session: RouterSession,
    isActive: Boolean,
    onSelectSession: (RouterSession) -> Unit,
    editingSession: MutableState<RouterSession?>,
    showEditDialog: MutableState<Boolean>,
    sessionToDelete: MutableState<RouterSession?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(session.name, color = kawarTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        androidx.compose.material3.Text("${session.iphost}:${session.apiPort} · ${session.userhost}", color = kawarTextSecondary)
        if (isActive) Text("Routeur sélectionné", color = kawarSuccess, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KawarButton(onClick = SelectSessionAction(onSelectSession, session)) { Text("Se connecter") }
            TextButton(onClick = EditSessionAction(session, editingSession, showEditDialog)) { Text("Modifier") }
            TextButton(onClick = SetSessionToDeleteAction(session, sessionToDelete)) { Text("Supprimer", color = kawarDanger) }
        }
    }
}

@Composable
private fun SessionEditForm(session: RouterSession?, isNew: Boolean, onDismiss: () -> Unit, onSave: (RouterSession, String) -> Unit) {
    var name by remember(session) { mutableStateOf(session?.name.orEmpty()) }
    var host by remember(session) { mutableStateOf(session?.iphost.orEmpty()) }
    var port by remember(session) { mutableStateOf(session?.apiPort ?: "8728") }
    var user by remember(session) { mutableStateOf(session?.userhost ?: "admin") }
    var password by remember(session) { mutableStateOf(session?.passwordPlain.orEmpty()) }
    var ssl by remember(session) { mutableStateOf(session?.ssl ?: false) }
    var hotspot by remember(session) { mutableStateOf(session?.hotspotname.orEmpty()) }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = kawarSurface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (isNew) "Ajouter un routeur" else "Modifier le routeur", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
            DialogField(name, { name = it }, "Nom du routeur")
            DialogField(host, { host = it }, "Adresse IP ou DNS")
            DialogField(port, { port = it.filter(Char::isDigit) }, "Port API", KeyboardType.Number)
            DialogField(user, { user = it }, "Utilisateur")
            DialogField(password, { password = it }, "Mot de passe", KeyboardType.Password)
            DialogField(hotspot, { hotspot = it }, "Nom du hotspot")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Connexion SSL (API-SSL)", Modifier.weight(1f))
                Switch(checked = ssl, onCheckedChange = { ssl = it })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KawarButton(
                    enabled = name.isNotBlank() && host.isNotBlank(),
                    onClick = {
                        val base = session ?: RouterSession(name.trim())
                        onSave(
                            base.copy(
                                name = name.trim(), iphost = host.trim(), apiPort = port.ifBlank { "8728" }, userhost = user.trim(),
                                ssl = ssl, hotspotname = hotspot.ifBlank { base.hotspotname },
                            ),
                            password,
                        )
                    },
                ) { Text("Enregistrer") }
                TextButton(onClick = onDismiss) { Text("Annuler") }
            }
        }
    }
}

@Composable
private fun DialogField(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text) {
    KawarTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

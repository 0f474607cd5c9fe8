package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikrotik.RouterAutomations
import com.example.mikrotik.RouterTool
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/** Router tools and automations: bounded tools, scheduled automations, the booster and the SSH relief. */
@Composable
fun ToolsScreen(
    tools: List<RouterTool>,
    busy: Boolean,
    router: String,
    result: Pair<String, String>?,
    onRun: (RouterTool, String) -> Unit,
    onAutomation: (kind: String, remove: Boolean, values: Map<String, String>) -> Unit,
    onBooster: (Boolean) -> Unit,
    onRelieve: () -> Unit,
) {
    // The write tool awaiting its typed confirmation, and the text it expects.
    val expected = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<RouterTool?>(null) }
    val content = RouterToolItemContent(tools, busy, router, onRun, expected, confirm)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Automatiser", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
        }
        items(tools.size, key = RouterToolItemKey({ (it as RouterTool).id }, tools), contentType = RouterToolItemContentType({ "tool" }, tools)) { index ->
            content(this, index)
        }
        item { Automations(busy, onAutomation) }
        item {
            PageCard {
                Text("Booster", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                Text("Allège le suivi des connexions, grossit le cache DNS et coupe les services inutiles. « Retirer » rétablit les réglages d'origine.", color = kawarTextSecondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KawarButton(onClick = { onBooster(false) }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Installer le booster") }
                    KawarOutlinedButton(onClick = { onBooster(true) }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Retirer le booster") }
                }
            }
        }
        item {
            PageCard {
                Text("Secours SSH", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                Text("Ralentit à 3 minutes les planificateurs « Monitor Profile » trop fréquents, sans rien supprimer.", color = kawarTextSecondary, fontSize = 13.sp)
                KawarOutlinedButton(onClick = onRelieve, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Alléger par SSH") }
            }
        }
    }

    // Each new result shows once, over the list, until closed.
    var shown by remember(result) { mutableStateOf(result != null) }
    if (shown && result != null) {
        AlertDialog(
            onDismissRequest = { shown = false },
            title = { Text(result.first) },
            text = { androidx.compose.material3.Text(result.second, color = kawarTextSecondary, fontSize = 13.sp, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { shown = false }) { Text("Fermer") } },
        )
    }

}

/** One tool's card body: what it does, and its run button; a tool that writes asks for the router's name first. */
@Composable
internal fun RouterToolCardContent(
    tool: RouterTool,
    busy: Boolean,
    router: String,
    onRun: (RouterTool, String) -> Unit,
    accent: Color,
    expected: MutableState<String?>,
    confirm: MutableState<RouterTool?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tool.title, color = accent, fontWeight = FontWeight.Bold)
        Text(tool.description, color = kawarTextSecondary, fontSize = 13.sp)
        if (confirm.value == tool) {
            var typed by remember { mutableStateOf("") }
            Text("Cet outil modifie le routeur. Pour confirmer, tapez son nom : ${expected.value.orEmpty()}", color = kawarTextSecondary, fontSize = 13.sp)
            KawarTextField(typed, { typed = it }, label = { Text("Nom du routeur") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KawarButton(onClick = { confirm.value = null; onRun(tool, typed) }, enabled = !busy && typed.trim() == expected.value, modifier = Modifier.weight(1f)) { Text("Confirmer") }
                KawarOutlinedButton(onClick = { confirm.value = null }, modifier = Modifier.weight(1f)) { Text("Annuler") }
            }
        } else {
            KawarOutlinedButton(
                onClick = {
                    if (tool.writes) {
                        expected.value = router
                        confirm.value = tool
                    } else {
                        onRun(tool, "")
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (tool.writes) "Exécuter…" else "Lancer") }
        }
    }
}

@Composable
private fun Automations(busy: Boolean, onAutomation: (String, Boolean, Map<String, String>) -> Unit) {
    var time by remember { mutableStateOf("04:00") }
    var reboot by remember { mutableStateOf(true) }
    var iface by remember { mutableStateOf("") }
    var rate by remember { mutableStateOf("2M") }
    var from by remember { mutableStateOf("18:00") }
    var to by remember { mutableStateOf("23:00") }
    var socialFrom by remember { mutableStateOf("18:00") }
    var socialTo by remember { mutableStateOf("23:00") }
    var apps by remember { mutableStateOf(setOf<String>()) }
    PageCard {
        Text("Redémarrage quotidien", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        KawarTextField(time, { time = it }, label = { Text("Heure (HH:MM)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Redémarrer (sinon arrêt, rallumage manuel)", color = kawarTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Switch(checked = reboot, onCheckedChange = { reboot = it })
        }
        AutomationButtons(busy, { onAutomation("power", false, mapOf("time" to time, "reboot" to if (reboot) "yes" else "no")) }, { onAutomation("power", true, emptyMap()) })
    }
    PageCard {
        Text("Débit réduit aux heures choisies", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        KawarTextField(iface, { iface = it }, label = { Text("Interface du hotspot") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        KawarTextField(rate, { rate = it }, label = { Text("Débit maximum (ex. 2M)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Hours(from, to, { from = it }, { to = it })
        AutomationButtons(busy, { onAutomation("speed", false, mapOf("iface" to iface, "rate" to rate, "from" to from, "to" to to)) }, { onAutomation("speed", true, emptyMap()) })
    }
    PageCard {
        Text("Bloquer les réseaux sociaux aux heures choisies", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        RouterAutomations.SOCIAL_HOSTS.keys.forEach { app ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(app, color = kawarTextSecondary, modifier = Modifier.weight(1f))
                Switch(checked = app in apps, onCheckedChange = { apps = if (it) apps + app else apps - app })
            }
        }
        Hours(socialFrom, socialTo, { socialFrom = it }, { socialTo = it })
        AutomationButtons(busy, { onAutomation("social", false, mapOf("apps" to apps.joinToString(","), "from" to socialFrom, "to" to socialTo)) }, { onAutomation("social", true, emptyMap()) })
    }
}

@Composable
private fun Hours(from: String, to: String, onFrom: (String) -> Unit, onTo: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KawarTextField(from, onFrom, label = { Text("De") }, singleLine = true, modifier = Modifier.weight(1f))
        KawarTextField(to, onTo, label = { Text("À") }, singleLine = true, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun AutomationButtons(busy: Boolean, onInstall: () -> Unit, onRemove: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KawarButton(onClick = onInstall, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Installer") }
        KawarOutlinedButton(onClick = onRemove, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Retirer") }
    }
}


/*
 * Gathers the choices for rebuilding the hotspot and hands them to onRun. The interface and portal
 * name live in the caller's state, and every edit to them goes back through onChoose. The WiFi
 * name, the full-setup switch and the Internet port stay local until the run button packs them.
 * onLoad fires when the screen enters composition, and progress, error and the done list all come
 * back through the caller's state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikrotik.HotspotFullSetup
import com.example.ui.KawarViewModel
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/**
 * Rebuilds the router's hotspot, its tickets saved first and kept; the full setup also prepares
 * the Internet port, the plans and the router's protections.
 */
@Composable
fun HotspotWizardScreen(
    state: KawarViewModel.HotspotWizardState,
    onLoad: () -> Unit,
    onChoose: (iface: String, dnsName: String) -> Unit,
    onRun: (String, String, String?, String?, HotspotFullSetup.Options?) -> Unit,
) {
    // Keyed on Unit, the effect runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { onLoad() }
    // Keyed on state.ssid, so a new ssid from the caller resets the field and drops any local
    // edit.
    var ssid by remember(state.ssid) { mutableStateOf(state.ssid) }
    // full and wan use remember without a key, so they keep their values across recompositions but
    // not across leaving the screen.
    var full by remember { mutableStateOf(false) }
    var wan by remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Hotspot neuf (tickets conservés)", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
            Text("Les tickets et les profils sont sauvegardés sur le téléphone avant tout changement.", color = kawarTextSecondary, fontSize = 13.sp)
        }
        item {
            PageCard {
                Text("Interface des clients", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                if (state.interfaces.isNotEmpty()) {
                    // Each interface name serves as both value and label; choosing one sends it
                    // together with the current portal name.
                    KawarSegmented(state.interfaces.map { it to it }, state.iface, { onChoose(it, state.dnsName) })
                }
                // The field shows state.dnsName, so typed text appears only once the caller stores
                // it; each edit is sent with the current interface.
                KawarTextField(state.dnsName, { onChoose(state.iface, it) }, label = { Text("Nom du portail (ex. wifi.portail.example)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                KawarTextField(ssid, { ssid = it }, label = { Text("Nom du WiFi") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Configuration complète (Internet, forfaits, protections)", color = kawarTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(checked = full, onCheckedChange = { full = it })
                }
                if (full) {
                    // The port field shows only while full is on; its text is kept when full is
                    // switched off and back on, since wan is never cleared.
                    KawarTextField(wan, { wan = it }, label = { Text("Port Internet (ex. ether1)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                // Options is built only when full is on, from the trimmed port and the chosen
                // interface, so " ether1 " becomes "ether1"; the button stays disabled while busy
                // or while no interface is chosen.
                KawarButton(
                    onClick = { onRun(ssid, "", null, null, if (full) HotspotFullSetup.Options(wan.trim(), state.iface) else null) },
                    enabled = !state.busy && state.iface.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (state.busy) "En cours…" else "Remettre le hotspot à neuf") }
                // Progress and error both come from the caller's state; a blank progress or a null
                // error draws nothing.
                if (state.progress.isNotBlank()) Text(state.progress, color = kawarTextSecondary)
                state.error?.let { Text(it, color = kawarDanger) }
            }
        }
        // The ready card appears once state.done has entries, each drawn as a bullet line.
        if (state.done.isNotEmpty()) item {
            PageCard {
                Text("Hotspot prêt", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                state.done.forEach { Text("• $it", color = kawarTextSecondary, fontSize = 13.sp) }
            }
        }
    }
}


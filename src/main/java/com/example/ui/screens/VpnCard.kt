/*
 * Shows the VPN card for one of the account's enabled routers and gets that router's install code
 * from the repository. A RouterOS major version is picked in a dialog, and enroll() then fetches
 * the enrollment JSON in a coroutine. The card shows the JSON's script, and lets the user swap it
 * for the rollback text or copy the router address. The remembered state (selected router,
 * enrollment, shown text, error, busy) decides what is drawn on each recomposition. The busy
 * holder disables the code button and the disconnect button while a request is running.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import com.example.data.KawarVpn
import com.example.data.NetworkSafety
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Manual install of the VPN: the router's code for RouterOS 6 or 7 from the central VPN API, to
 * paste in the MikroTik terminal, its removal code and the remote address to reach it.
 */
@Composable
fun VpnCard(repository: CentralRepository, snapshot: CentralSnapshot?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by KawarVpn.status.collectAsState()
    // A null snapshot gives an empty list, and so does a missing list. Routers whose "enabled" is
    // false or absent are dropped, so the card only ever offers enabled ones.
    val routers = snapshot?.items("routers").orEmpty().filter { it.optBoolean("enabled") }
    // Defaults to the first enabled router's id, or to "" when there is none.
    var routerId by remember { mutableStateOf(routers.firstOrNull()?.optString("id").orEmpty()) }
    // Runs on every recomposition. If the remembered id no longer matches an enabled router (for
    // example, the snapshot changed), the choice falls back to the first router or to "".
    if (routers.none { it.optString("id") == routerId }) routerId = routers.firstOrNull()?.optString("id").orEmpty()
    var askVersion by remember { mutableStateOf(false) }
    var enrollment by remember { mutableStateOf<JSONObject?>(null) }
    // Text in the code area. It holds either the script or the rollback code, and "" hides the
    // area.
    var shown by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Kept as a MutableState holder rather than a delegated var, because the disconnect button
    // hands the holder itself to disconnectVpnCardBusy.
    val busy = remember { mutableStateOf(false) }

    // Sets busy before launching, so the button is disabled for the whole request; the finally
    // block clears busy on success or failure. Any Exception, including a JSONException from a
    // reply without "script", becomes a readable message in error.
    fun enroll(major: Int) {
        busy.value = true
        scope.launch {
            try {
                // The also block reads "script" before the assignment. If that read throws,
                // enrollment keeps its previous value.
                enrollment = repository.vpnEnrollment(routerId, major).also { shown = it.getString("script") }
                // A success clears any message left by an earlier failure.
                error = ""
            } catch (e: Exception) {
                error = NetworkSafety.message(e)
            } finally {
                busy.value = false
            }
        }
    }

    // The "vpn-card" test tag lets tests find this card.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth().testTag("vpn-card")) {
        if (routers.isEmpty()) {
            Text(tr("Enregistrez d'abord un MikroTik sur votre compte."), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall)
            // Leaves the Column early, so with no enabled router only this hint is drawn.
            return@Column
        }
        // With several routers, the code is for the one picked here.
        if (routers.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a router clears the previous router's enrollment and code, so nothing
                // fetched for another router stays on screen.
                routers.forEach { router ->
                    TextButton(onClick = { routerId = router.optString("id"); enrollment = null; shown = "" }) {
                        // The selected router is drawn in the warning colour and the others in the
                        // secondary colour.
                        Text(router.optString("name"), color = if (router.optString("id") == routerId) kawarWarning else kawarTextSecondary)
                    }
                }
            }
        }
        // Opens the version dialog rather than fetching; the fetch starts from the dialog's
        // RouterOS 6 or 7 button.
        KawarButton(onClick = { askVersion = true }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsVpnCardKt.fullCodeLabel)
        // The removal and address buttons appear only once an enrollment has been stored.
        enrollment?.let { current ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Replaces the script in the code area with the rollback code from the same
                // enrollment.
                KawarOutlinedButton(onClick = { shown = current.getString("rollback") }, content = ComposableSingletonsVpnCardKt.removalCodeLabel)
                KawarOutlinedButton(
                    onClick = { copy(context, current.getString("routerIp")) },
                    content = ComposableSingletonsVpnCardKt.copyRemoteAddressLabel,
                )
            }
        }
        // The code sits in a SelectionContainer so it can be selected by hand as well as copied.
        if (shown.isNotEmpty()) {
            SelectionContainer {
                Text(shown, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(kawarSurface).padding(10.dp))
            }
            TextButton(onClick = { copy(context, shown) }) { Text(tr("Copier")) }
        }
        // The disconnect button follows KawarVpn.status, which is collected as state, and shows
        // only while the VPN is running.
        if (status.running) {
            // busy is set before the coroutine starts, so the button is disabled at once.
            KawarOutlinedButton(
                onClick = { busy.value = true; scope.launch { disconnectVpnCardBusy(repository, busy) } },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsVpnCardKt.disconnectVpnLabel,
            )
        }
        // The stored message is run through tr() when shown.
        if (error.isNotBlank()) Text(tr(error), color = kawarWarning, style = MaterialTheme.typography.bodySmall)
    }

    // Dismissing the dialog or pressing Cancel only closes it; no request is made.
    if (askVersion) {
        AlertDialog(
            onDismissRequest = { askVersion = false },
            title = ComposableSingletonsVpnCardKt.versionDialogTitle,
            text = ComposableSingletonsVpnCardKt.versionDialogText,
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Closes the dialog first, then enrolls with major version 6 (RouterOS 6); the
                    // next button does the same with 7.
                    KawarButton(onClick = { askVersion = false; enroll(6) }, content = ComposableSingletonsVpnCardKt.routerOs6Label)
                    KawarButton(onClick = { askVersion = false; enroll(7) }, content = ComposableSingletonsVpnCardKt.routerOs7Label)
                }
            },
            dismissButton = { TextButton(onClick = { askVersion = false }, content = ComposableSingletonsVpnCardKt.cancelLabel) },
        )
    }
}

/**
 * Puts the text on the system clipboard as a plain-text clip labelled "KAWAR VPN". It is internal,
 * so VpnScreen uses it too.
 */
internal fun copy(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("KAWAR VPN", text))
}

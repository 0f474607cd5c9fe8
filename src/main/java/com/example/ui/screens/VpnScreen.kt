/*
 * Builds the scrolling VPN page from state and callbacks passed in by the caller. The page holds
 * only its text fields and the share waiting to be revoked. The card slot is drawn first. The
 * share section appears only when routerName is non-null, and its list reloads when that name
 * changes. Creating, revoking and redeeming go out through the callbacks, and the results come
 * back in share (code, shares, busy, message, error). A revoke is confirmed in a dialog before
 * onRevokeShare is called.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.VpnShareCrypto
import com.example.ui.VpnShareState
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import org.json.JSONObject

/** The VPN page: the router's VPN card, the accesses shared to other people, and a received code. */
@Composable
fun VpnScreen(
    card: @Composable () -> Unit,
    routerName: String?,
    share: VpnShareState,
    onCreateShare: (String, String, Int?) -> Unit,
    onLoadShares: (String) -> Unit,
    onRevokeShare: (JSONObject) -> Unit,
    onClearShareCode: () -> Unit,
    onRedeem: (String, () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var person by remember { mutableStateOf("") }
    var limit by remember { mutableStateOf("") }
    var received by remember { mutableStateOf("") }
    // The share awaiting confirmation in the removal dialog; null means no dialog.
    var revoking by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on routerName, so the shares reload each time the router changes; a null name loads
    // nothing.
    LaunchedEffect(routerName) { routerName?.let(onLoadShares) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        card()
        if (routerName != null) {
            // The router name is put into the French string before tr() looks it up.
            Text(tr("Partager l'accès à « $routerName »"), color = kawarTextPrimary, fontWeight = FontWeight.Bold)
            KawarTextField(person, { person = it }, Modifier.fillMaxWidth(), label = personNameLabel)
            // Non-digits are dropped as they are typed, so "12a" becomes "12".
            KawarTextField(limit, { limit = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text(tr("Nombre d'utilisations (facultatif)")) })
            KawarButton(
                onClick = { onCreateShare(person.trim(), VpnShareCrypto.newCode(), limit.toIntOrNull()) },
                enabled = person.isNotBlank() && !share.busy,
                modifier = Modifier.fillMaxWidth(),
                content = shareButtonContent,
            )
            // The code is shown with the "KWR-" prefix. The copy and WhatsApp buttons below use
            // the same prefixed form.
            share.code?.let { code ->
                Text("KWR-$code", color = kawarSuccess, fontWeight = FontWeight.Bold)
                KawarOutlinedButton(onClick = { copy(context, "KWR-$code") }, modifier = Modifier.fillMaxWidth(), content = copyCodeButtonContent)
                // Opens a wa.me link whose text parameter is encoded with Uri.encode.
                // FLAG_ACTIVITY_NEW_TASK is added because the context here need not be an
                // Activity.
                KawarOutlinedButton(
                    onClick = {
                        val text = "Votre code d'accès au routeur « $routerName » : KWR-$code"
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=" + Uri.encode(text))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = whatsAppButtonContent,
                )
                // Hides the code through onClearShareCode; the share itself is not touched.
                TextButton(onClick = onClearShareCode, content = closeButtonContent)
            }
            // Each share shows its name over its "vpnUser" value. Remove only marks the share for
            // the confirmation dialog.
            share.shares.forEach { item ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.optString("name"), color = kawarTextPrimary)
                        Text(item.optString("vpnUser"), color = kawarTextSecondary)
                    }
                    TextButton(onClick = { revoking = item }, content = removeButtonContent)
                }
            }
        }
        Text(tr("Accès reçu"), color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        KawarTextField(received, { received = it }, Modifier.fillMaxWidth(), label = codeReceivedLabel, placeholder = codePlaceholder)
        // The field is emptied only when the caller runs the callback it gets with the code, not
        // when the button is pressed.
        KawarOutlinedButton(onClick = { onRedeem(received) { received = "" } }, enabled = received.isNotBlank() && !share.busy, modifier = Modifier.fillMaxWidth()) {
            Text(tr("Ajouter cet accès"))
        }
        // The message is red when share.error is set and secondary-coloured otherwise.
        if (share.message.isNotBlank()) Text(tr(share.message), color = if (share.error) kawarDanger else kawarTextSecondary)
    }

    // Both buttons clear revoking first, so the dialog closes. Only the confirm button passes the
    // item to onRevokeShare.
    revoking?.let { item ->
        AlertDialog(
            onDismissRequest = { revoking = null },
            title = removeAccessQuestion,
            text = { Text(item.optString("name")) },
            confirmButton = { TextButton(onClick = { revoking = null; onRevokeShare(item) }, content = removeDangerButtonContent) },
            dismissButton = { TextButton(onClick = { revoking = null }, content = cancelButtonContent) },
        )
    }
}

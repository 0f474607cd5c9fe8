/*
 * Renders the home page as one scrolling column whose main card is chosen from the connection
 * state. A live router shows its identity, its figures and the refresh and shield buttons. An
 * error offers a diagnosis, while connecting or disconnected show a single line. Every other block
 * comes in as a parameter and every action goes back through a callback, so the screen holds no
 * state of its own beyond the scroll position. DashboardCard gives each block the same frame, and
 * Figure drops any row whose value is missing or blank.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.ConnectionState
import com.example.data.local.RouterSession
import com.example.ui.components.AppLockHomeCard
import com.example.ui.RouterReadStatus
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.RouterDiagnostics
import com.example.ui.components.SAFE_WIFI_NAME
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/** Home page: the connected router's identity and figures. */
@Composable
fun DashboardScreen(
    state: ConnectionState,
    session: RouterSession?,
    resources: Map<String, String>,
    counts: Map<String, Int>,
    readStatuses: List<RouterReadStatus>,
    connectionReport: String?,
    onRefresh: () -> Unit,
    onOpenRouters: () -> Unit,
    onDiagnose: () -> Unit,
    onClearReport: () -> Unit,
    onOpenShield: () -> Unit,
    ticketCount: Int? = null,
    showWelcome: Boolean = false,
    onDismissWelcome: () -> Unit = {},
    vpnCard: @Composable () -> Unit = {},
) {
    // verticalScroll comes before padding, so the 16 dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Accueil", color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The welcome card shows only while showWelcome is true; the screen never hides it itself,
        // it relies on onDismissWelcome leading the caller to pass false.
        if (showWelcome) DashboardCard {
            Text("Bienvenue", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
            Text("Enregistrez votre MikroTik, connectez-vous, puis gérez vos tickets depuis la barre du bas.", color = kawarTextSecondary)
            KawarOutlinedButton(onClick = onDismissWelcome, modifier = Modifier.fillMaxWidth()) { Text("Compris") }
        }
        // The when covers the four connection states; the Live and Error branches read their own
        // fields from current.
        when (val current = state) {
            is ConnectionState.Live -> DashboardCard {
                Text(current.identity, color = kawarTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // With no session the name part is empty, so the line then starts with the dot
                // separator followed by the host.
                Text("${session?.name.orEmpty()} · ${current.host}", color = kawarTextSecondary)
                Figure("Modèle", resources["board-name"])
                Figure("RouterOS", resources["version"])
                // The cpu-load value is shown with a percent sign appended, so "12" becomes "12
                // %"; a missing key stays null and Figure hides the row.
                Figure("Processeur", resources["cpu-load"]?.let { "$it %" })
                // A missing count or ticketCount stays null rather than turning into 0, so its row
                // is hidden until the figure is known.
                Figure("Actifs", counts["active"]?.toString())
                Figure("Utilisateurs", counts["users"]?.toString())
                Figure("Tickets sauvegardés", ticketCount?.toString())
                KawarButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Actualiser") }
                KawarOutlinedButton(onClick = onOpenShield, modifier = Modifier.fillMaxWidth()) { Text(SAFE_WIFI_NAME) }
            }
            is ConnectionState.Error -> DashboardCard {
                Text("Connexion impossible", color = kawarDanger, fontWeight = FontWeight.Bold)
                Text(current.message, color = kawarTextSecondary)
                KawarOutlinedButton(onClick = onDiagnose, modifier = Modifier.fillMaxWidth()) { Text("Diagnostiquer la connexion") }
            }
            ConnectionState.Connecting -> DashboardCard { Text("Connexion en cours…", color = kawarTextSecondary) }
            ConnectionState.Disconnected -> DashboardCard { Text("Aucun routeur connecté", color = kawarTextSecondary) }
        }
        // vpnCard is drawn in every connection state; its default draws nothing.
        vpnCard()
        // The report card shows only while connectionReport is non-null; its close button asks the
        // caller through onClearReport to set it back to null.
        connectionReport?.let { report ->
            DashboardCard {
                Text("Diagnostic de la connexion", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                Text(report, color = kawarTextSecondary, fontSize = 13.sp)
                KawarOutlinedButton(onClick = onClearReport, modifier = Modifier.fillMaxWidth()) { Text("Fermer") }
            }
        }
        RouterDiagnostics(readStatuses)
        // The routers button appears in every state except Live, so a user who is connecting,
        // failed or disconnected can still reach the router list.
        if (state !is ConnectionState.Live) {
            KawarButton(onClick = onOpenRouters, modifier = Modifier.fillMaxWidth()) { Text("Routeurs") }
        }
        AppLockHomeCard(visible = true)
    }
}

/**
 * Shared frame for the dashboard blocks: full width, surface colour, 16 dp inner padding and 6 dp
 * between children.
 */
@Composable
private fun DashboardCard(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = kawarSurface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

@Composable
private fun Figure(label: String, value: String?) {
    // Returns before emitting anything when value is null, empty or only whitespace, so absent
    // router data leaves no empty row.
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = kawarTextSecondary)
        androidx.compose.material3.Text(value, color = kawarTextPrimary, fontWeight = FontWeight.SemiBold)
    }
}

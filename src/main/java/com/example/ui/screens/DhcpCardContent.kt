/*
 * Renders one DHCP lease map as two text rows in a padded column: a bold monospace line with the
 * IP and MAC, then a smaller secondary line with the server and a status label taken from the
 * lease's status value.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

@Composable
internal fun DhcpCardContent(map: Map<String, String>) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        // Missing keys fall back to fixed text, so an empty map still shows "IP: N/A • MAC: N/A"
        // and server "all".
        val address = map["address"] ?: "N/A"
        val mac = map["mac-address"] ?: "N/A"
        Text(
            text = "IP: $address • MAC: $mac",
            color = kawarTextPrimary,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
        val server = map["server"] ?: "all"
        // Only a bound lease counts as authorized; any other status, or none, shows "En attente".
        val status = if (map["status"] == "bound") "Autorisé" else "En attente"
        Text(
            text = "Serveur: $server • Statut: $status",
            color = kawarTextSecondary,
            fontSize = 11.sp,
        )
    }
}

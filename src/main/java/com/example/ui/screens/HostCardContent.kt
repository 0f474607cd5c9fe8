/*
 * Renders a host map as a padded column of two text lines: a bold monospace line with the IP and
 * MAC, then a smaller line with the server and status.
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
internal fun HostCardContent(host: Map<String, String>) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        val address = host["address"] ?: "N/A"
        val mac = host["mac-address"] ?: "N/A"
        Text(
            text = "IP: $address • MAC: $mac",
            color = kawarTextPrimary,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
        val server = host["server"] ?: "all"
        // Status reads the "authorized" key, not "status" as the lease card does; only the exact
        // string "true" gives "Autorisé", so "True", "yes" or a missing key all show "En attente".
        val status = if (host["authorized"] == "true") "Autorisé" else "En attente"
        Text(
            text = "Serveur: $server • Statut: $status",
            color = kawarTextSecondary,
            fontSize = 11.sp,
        )
    }
}

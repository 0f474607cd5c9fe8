package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/**
 * Card body for one host map. Absent keys show placeholders rather than failing.
 */
internal class HostCardContent(private val host: Map<String, String>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        cardScope: ColumnScope,
        composer: Composer,
        format: Int,
    ) {
        sourceInformation(composer, "C145@8794L746:ActiveScreen.kt#2thlc2")
        // Skips only when the flags mark the call unchanged and the composer is skipping.
        if ((format and 17) == 16 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    -1620871913,
                    format,
                    -1,
                    "com.example.ui.screens.HostsList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActiveScreen.kt:145)"
                )
            Column(
                modifier = Modifier.padding(12.dp)
            ) {
                // Opened here and closed by sourceInformationMarkerEnd at the end of this block.
                // The two calls must stay paired.
                sourceInformationMarkerStart(composer, 1252730343, "C146@8863L354,153@9242L276:ActiveScreen.kt#2thlc2")
                // Missing values show "N/A". For example, an empty map gives "IP: N/A • MAC: N/A".
                val address = host["address"] ?: "N/A"
                val mac = host["mac-address"] ?: "N/A"
                val str = "IP: $address • MAC: $mac"
                Text(
                    text = str,
                    color = kawarTextPrimary,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    composer = composer
                )
                val server = host["server"] ?: "all"
                // Only the exact string "true" shows "Autorisé". Any other value, or no value,
                // shows "En attente".
                val status = if (host["authorized"] == "true") "Autorisé" else "En attente"
                val str2 = "Serveur: $server • Statut: $status"
                Text(
                    text = str2,
                    color = kawarTextSecondary,
                    fontSize = 11.sp,
                    composer = composer
                )
                sourceInformationMarkerEnd(composer)
            }
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}

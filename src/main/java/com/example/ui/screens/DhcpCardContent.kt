package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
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
 * Card body for one lease map. Missing keys fall back to placeholder text, so absent fields never
 * fail.
 */
internal class DhcpCardContent(private val map: Map<String, String>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        cardScope: ColumnScope,
        composer: Composer,
        format: Int,
    ) {
        sourceInformation(composer, "C145@8794L746:ActiveScreen.kt#2thlc2")
        // Skips only when the flags report an unchanged call and the composer is skipping.
        // Otherwise both lines are drawn again.
        if ((format and 17) == 16 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    1973047577,
                    format,
                    -1,
                    "com.example.ui.screens.DhcpList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActiveScreen.kt:145)"
                )
            Column(
                modifier = Modifier.padding(12.dp)
            ) {
                val address = map["address"] ?: "N/A"
                val mac = map["mac-address"] ?: "N/A"
                val str = "IP: $address • MAC: $mac"
                Text(
                    text = str,
                    color = kawarTextPrimary,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    composer = composer
                )
                // A lease without a server shows "all".
                val server = map["server"] ?: "all"
                // Only the exact string "true" counts as authorized. "TRUE", "yes" or a missing
                // key all show "En attente".
                val status = if (map["authorized"] == "true") "Autorisé" else "En attente"
                val str2 = "Serveur: $server • Statut: $status"
                Text(
                    text = str2,
                    color = kawarTextSecondary,
                    fontSize = 11.sp,
                    composer = composer
                )
            }
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}

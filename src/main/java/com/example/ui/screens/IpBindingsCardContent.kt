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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/**
 * Card body for one IP binding map. Absent fields show placeholders instead of failing.
 */
internal class IpBindingsCardContent(private val binding: Map<String, String>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        cardScope: ColumnScope,
        composer: Composer,
        format: Int,
    ) {
        sourceInformation(composer, "C218@11906L377:ActiveScreen.kt#2thlc2")
        // Skips only when the flags show an unchanged call and the composer is skipping.
        if ((format and 17) == 16 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    -1621537667,
                    format,
                    -1,
                    "com.example.ui.screens.IpBindingsList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActiveScreen.kt:218)"
                )
            val bind = binding
            Column(
                modifier = Modifier.padding(12.dp)
            ) {
                // Closed by sourceInformationMarkerEnd at the end of this block. Keep the two
                // calls paired.
                sourceInformationMarkerStart(composer, 2127223230, "C219@11975L136,220@12136L125:ActiveScreen.kt#2thlc2")
                // A missing type shows "regular", and a missing MAC shows "*". For example,
                // {"type" to "bypassed"} gives "Type: bypassed • MAC: *".
                val type = bind["type"] ?: "regular"
                val macAddress = bind["mac-address"] ?: "*"
                val str = "Type: $type • MAC: $macAddress"
                Text(
                    text = str,
                    color = kawarTextPrimary,
                    fontWeight = FontWeight.Bold,
                    composer = composer
                )
                val address = bind["address"] ?: "*"
                // A missing address shows "*", and a missing comment shows "-". An empty map gives
                // "IP: * • Commentaire: -".
                val comment = bind["comment"] ?: "-"
                val str2 = "IP: $address • Commentaire: $comment"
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

/*
 * Renders a live preview of one voucher ticket from a TicketVisualDesign and a sample VoucherItem,
 * plus a labelled row of chips for choosing one design option. The preview draws a coloured header
 * band, then body lines that each design flag turns on or off, sized by textSize and codeSize. The
 * chip row holds no state: the caller passes the current value and stores whatever onSelect
 * reports.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikhmon.VoucherTemplates
import com.example.templates.TicketVisualDesign
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextSecondary

// Parses "#RRGGBB" into an opaque color.
private fun legacyTicketDesignColor(hex: String): Color =
    Color((hex.substring(1).toLong(16) or 0xFF000000))

/**
 * Each colour field goes through legacyTicketDesignColor, so the parse expects one leading
 * character followed by hex digits.
 */
@Composable
private fun LegacyTicketDesignPreview(
    appName: String,
    design: TicketVisualDesign,
    item: VoucherTemplates.VoucherItem
) {
    Column {
        // When gradient is false, both brush stops are the accent colour, so the band looks flat.
        // The header text colour comes from TicketVisualDesign.contrast applied to the accent.
        Text(
            appName,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            legacyTicketDesignColor(design.accent),
                            legacyTicketDesignColor(if (design.gradient) design.secondary else design.accent)
                        )
                    )
                )
                .padding(14.dp),
            color = legacyTicketDesignColor(TicketVisualDesign.contrast(design.accent)),
            fontWeight = FontWeight.Bold
        )
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            if (design.showProfile) {
                Text("${item.profile} · Ticket ${item.num}", fontSize = design.textSize.sp)
            }
            Text(design.codeLabel, fontSize = design.textSize.sp)
            Text(
                item.username,
                fontSize = design.codeSize.sp,
                fontWeight = FontWeight.Bold
            )
            if (design.showPassword) {
                // In "vc" mode the username is shown as the password, so username "ab12" prints
                // "Mot de passe : ab12".
                Text(
                    "Mot de passe : ${if (item.usermode == "vc") item.username else item.password}",
                    fontSize = design.textSize.sp
                )
            }
            if (design.showPrice) {
                // The price line ignores textSize and keeps the default font size.
                Text(
                    "${item.price} ${item.currency}",
                    fontWeight = FontWeight.Bold
                )
            }
            if (design.showValidity) {
                Text("Validité : ${item.validity}", fontSize = design.textSize.sp)
            }
            if (design.showDuration) {
                Text("Durée : ${item.timeLimit}", fontSize = design.textSize.sp)
            }
            if (design.showData) {
                // A blank dataLimit is shown as "Illimité".
                Text(
                    "Données : ${item.dataLimit.ifBlank { "Illimité" }}",
                    fontSize = design.textSize.sp
                )
            }
            // The point line needs both the flag and a non-blank name.
            if (design.showPoint && item.pointName.isNotBlank()) {
                Text(item.pointName, fontSize = design.textSize.sp)
            }
            Text(design.footer, fontSize = design.textSize.sp)
        }
    }
}

/**
 * A chip is highlighted only when its value exactly equals selected. If no value matches, no chip
 * is highlighted, and duplicate values highlight together.
 */
@Composable
private fun DesignOptions(
    key: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Text(tr(key), color = kawarTextSecondary)
    // Scrolling keeps a long option list on one row instead of overflowing it.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each chip's label is translated and may wrap to at most two lines.
        options.forEach { (value, labelKey) ->
            FilterChip(
                selected == value,
                { onSelect(value) },
                { LingualAdaptiveText(tr(labelKey), max = 2) }
            )
        }
    }
}

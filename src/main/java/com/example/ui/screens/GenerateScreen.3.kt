package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarTextMuted

// Ticket limit inputs: the duration field for non-data tickets and the data amount with its unit
// for non-time tickets.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TicketFields(
    ticketType: MutableState<String>,
    editAutoTime: MutableState<Boolean>,
    ticketCalendarData: MutableState<String?>,
    ticketTime: MutableState<String>,
    ticketDataMo: MutableState<String>,
    dataUnit: MutableState<String>,
) {
    // Types other than "data" and "time" show both groups, so such a ticket carries a duration and
    // a data limit.
    if (ticketType.value != "data") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A preset leaves automatic mode, or the field would stay blank, and clears the
            // calendar data tied to the old value.
            listOf("30M", "1H", "1J").forEach { preset ->
                OutlinedButton(onClick = {
                    ticketTime.value = preset
                    editAutoTime.value = false
                    ticketCalendarData.value = null
                }) { Text(preset) }
            }
        }
        // While the duration is computed automatically, the field shows nothing of its own.
        val timeValue =
            if (editAutoTime.value) "" else ticketTime.value
        // Flags the field only for a "time" ticket with calendar data whose manual duration is
        // still blank.
        val hint = ticketCalendarData.value != null && ticketType.value == "time" && !editAutoTime.value && ticketTime.value.isBlank()
        KawarTextField(
            timeValue,
            { ticketTime.value = it; editAutoTime.value = false; ticketCalendarData.value = null },
            Modifier.fillMaxWidth().testTag("ticket-time"),
            label = { Text(tr("Durée d'utilisation")) },
            placeholder = { Text(if (editAutoTime.value) tr("Auto") else "2h") },
            leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            isError = hint,
            singleLine = true,
        )
    }
    if (ticketType.value != "time") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The amount is kept in dataUnit and the Mo/Go choice in ticketDataMo. Only amount
            // edits clear the calendar data.
            KawarTextField(
                dataUnit.value,
                { dataUnit.value = it; ticketCalendarData.value = null },
                Modifier.weight(1f).testTag("ticket-data"),
                label = { Text(tr("Données")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            KawarSegmented(listOf("Mo" to "Mo", "Go" to "Go"), ticketDataMo.value, { ticketDataMo.value = it }, Modifier.width(120.dp))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Presets always store the amount in Mo. The label shortens thousands, so 5000 is
            // stored as 5000 Mo and shows "5 Go".
            listOf(100, 500, 1000, 5000).forEach { preset ->
                OutlinedButton(onClick = {
                    dataUnit.value = preset.toString()
                    ticketDataMo.value = "Mo"
                    ticketCalendarData.value = null
                }) { Text(if (preset < 1000) "${preset} Mo" else "${preset / 1000} Go") }
            }
        }
        // This line appears only when the data group is visible. Any type besides "data" gets the
        // first-limit message.
        Text(
            tr(if (ticketType.value == "data") "Ticket en données : la durée est facultative. 1 Go = 1 024 Mo, envoi + réception." else "Le ticket s'arrête à la première limite atteinte (temps ou données)."),
            color = KawarTextMuted,
            fontSize = 12.sp,
        )
    }
}

/*
 * Draws one log entry as a padded, vertically centred row: the entry's time in a fixed 60dp
 * monospace column, an 8dp gap, then its message in primary text colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarTextPrimary

internal class LogsCardContent(private val l: Map<String, String>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A missing "time" or "message" key shows empty text instead of failing, and the fixed
            // width keeps messages aligned from row to row.
            Text(l["time"] ?: "", modifier = Modifier.width(60.dp), color = kawarSignal, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            Text(l["message"] ?: "", color = kawarTextPrimary, fontSize = 11.sp)
        }
    }
}

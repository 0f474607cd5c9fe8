package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarTextSecondary

// Hex colour text field with a row of preset colour swatches.
@Composable
private fun ColorChoice(title: String, value: String, onValueChange: (String) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        KawarTextField(
            value = value,
            onValueChange = { onValueChange(it.take(7)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr(title)) },
            supportingText = { Text("#RRGGBB") },
            isError = !value.matches(Regex("#[0-9a-fA-F]{6}")),
            singleLine = true
        )
        val presets = listOf("#0052D4", "#00A3FF", "#00C853", "#9333EA", "#EF4444", "#F59E0B", "#FFFFFF", "#172033")
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            presets.forEach { hex ->
                val clean = hex.removePrefix("#")
                // The presets are six hex digits with no alpha, so OR-ing in 0xFF000000 makes each
                // swatch fully opaque; "#0052D4" becomes 0xFF0052D4.
                val hexColor = (clean.toLong(16) or 0xFF000000L)
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(Color(hexColor), CircleShape)
                        .border(
                            width = if (value.equals(hex, ignoreCase = true)) 3.dp else 1.dp,
                            color = KawarTextSecondary,
                            shape = CircleShape
                        )
                        .clickable { onValueChange(hex) }
                )
            }
        }
    }
}

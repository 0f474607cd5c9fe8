package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.SalesPoint
import com.example.mikhmon.MikhmonScripts
import com.example.ui.components.KawarTextField
import com.example.ui.components.KawarSections
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarSurfaceVariant

/**
 * Contenu de la carte de génération : quantité de tickets, sélecteur de
 * point de vente et prix des tickets.
 */
@Composable
private fun ColumnScope.GenerateCardContent(
    list: List<SalesPoint>,
    priceText: MutableState<String>,
    quantity: Int,
    quantityText: MutableState<String>,
    isGenerating: Boolean,
    expannerSP: MutableState<Boolean>,
    currentSalesPointId: String,
    assignToSalesPoint: (String) -> Unit,
    onConfig: MikhmonScripts.OnLoginConfig
) {
    Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Steps down by 10 from the current quantity, never below 1, so 5 becomes 1 rather
            // than -5.
            FilledTonalIconButton(onClick = {
                val v = quantity - 10
                quantityText.value = v.coerceAtLeast(1).toString()
            }) { Icon(Icons.Default.Remove, null) }
            // Non-digits are stripped from the input, so signs and separators never reach
            // quantityText. An empty string can still pass through.
            KawarTextField(
                value = quantityText.value,
                onValueChange = { quantityText.value = it.filter(Char::isDigit) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("ticket-quantity"),
                label = { Text(tr("Quantité de tickets")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // Steps up by 10, capped at 500, so 495 becomes 500. The cap matches the largest
            // preset chip.
            FilledIconButton(
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = KawarSections.home.color),
                onClick = {
                    val v = quantity + 10
                    quantityText.value = v.coerceAtMost(500).toString()
                }
            ) { Icon(Icons.Default.Add, null) }
        }

        // Horizontal scrolling lets the chips overflow narrow screens without wrapping.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip shows as selected only when quantity equals its value exactly. Clicking it
            // only rewrites quantityText.
            listOf(10, 50, 100, 200, 500).forEach { value ->
                FilterChip(
                    selected = quantity == value,
                    onClick = { quantityText.value = value.toString() },
                    label = { Text("$value") }
                )
            }
        }

        // ---- Sélecteur de point de vente (si au moins un actif) ----
        if (list.any { !it.archived }) {
            // The Box anchors the DropdownMenu to the selector row.
            Box {
                // The row ignores taps while isGenerating is true, so the menu cannot be opened
                // mid-generation.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(kawarSurfaceVariant)
                        .clickable(enabled = !isGenerating) { expannerSP.value = true }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Storefront, null, tint = KawarSections.home.color)
                    Spacer(Modifier.width(8.dp))
                    // The lookup runs over the whole list, archived points included, so an
                    // archived current point still shows its name. An id matching no point shows
                    // the fallback text.
                    val label = list.firstOrNull { it.id == currentSalesPointId }?.let { "${it.name} · ${it.location}" }
                        ?: tr("Sans point de vente")
                    Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                DropdownMenu(expanded = expannerSP.value, onDismissRequest = { expannerSP.value = false }) {
                    // Only active points are offered. Picking one assigns it and closes the menu
                    // in the same click.
                    list.filter { !it.archived }.forEach { sp ->
                        DropdownMenuItem(
                            text = { Text("${sp.name} · ${sp.location}") },
                            onClick = {
                                assignToSalesPoint(sp.id)
                                expannerSP.value = false
                            }
                        )
                    }
                }
            }
        }

        // Both '.' and ',' are kept so either decimal separator can be typed. Only the characters
        // are filtered, not their count or position.
        KawarTextField(
            value = priceText.value,
            onValueChange = { priceText.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Prix des tickets")) },
            trailingIcon = { Text(onConfig.currency) },
            placeholder = { Text("0") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
}

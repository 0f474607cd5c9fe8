package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.example.data.SalesPoint
import com.example.mikhmon.MikhmonScripts
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarTextMuted

// This file is an excerpt of the generate screen's functions. It holds the
// count and name input handlers, the sales point dropdown menu, and small labels.
// Members used here but declared in the rest of the file:
//   private fun readName(state: MutableState<String>): String
//   private fun setExpanded(state: MutableState<Boolean>, expanded: Boolean)
//   private fun setValue(state: MutableState<String>, s: String)
//   private fun setName(state: MutableState<String>, s: String)
//   private fun setPrefix(state: MutableState<String>, s: String)

private fun decreaseQuantity(current: Int, state: MutableState<String>) {
    // Steps down by 10 but never below 1, so 25 becomes 15 and 5 becomes 1.
    setValue(state, (current - 10).coerceAtLeast(1).toString())
}

// Keeps only digits, at most five of them.
private fun onQuantityInput(state: MutableState<String>, input: String) {
    // Input with no digits leaves an empty string, not "0".
    setValue(state, input.filter { it.isDigit() }.take(5))
}

private fun increaseQuantity(current: Int, state: MutableState<String>) {
    // No upper bound is applied here, so 99995 becomes 100005.
    setValue(state, (current + 10).toString())
}

private fun selectQuantity(value: Int, state: MutableState<String>) {
    setValue(state, value.toString())
}

@Composable
private fun QuantityOptionLabel(value: Int) {
    Text(value.toString())
}

private fun openSalesPointMenu(state: MutableState<Boolean>) {
    setExpanded(state, true)
}

private fun closeSalesPointMenu(state: MutableState<Boolean>) {
    setExpanded(state, false)
}

@Composable
private fun ColumnScope.SalesPointMenuItems(
    onSelect: (Long?) -> Unit,
    salesPoints: List<SalesPoint>,
    expandedState: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Aucun point de vente") },
        onClick = {
            onSelect(null)
            setExpanded(expandedState, false)
        },
    )
    // Archived sales points are left out of the menu. The entry above it passes null to clear the
    // selection.
    salesPoints.filter { !it.archived }.forEach { point ->
        DropdownMenuItem(
            text = { Text(point.name + " \u00b7 " + point.location) },
            onClick = {
                onSelect(point.id)
                setExpanded(expandedState, false)
            },
        )
    }
}

private fun onPrefixInput(state: MutableState<String>, input: String) {
    // Longer pasted text is cut to 12 characters rather than rejected.
    setPrefix(state, input.take(12))
}

@Composable
private fun PriceLabel(config: MikhmonScripts.OnLoginConfig) {
    // A blank price is shown as "0".
    Text(config.price.ifBlank { "0" })
}

@Composable
private fun ColumnScope.BatchNameCardContent(state: MutableState<String>) {
    KawarTextField(
        value = readName(state),
        onValueChange = { setName(state, it.take(40)) },
        modifier = Modifier.fillMaxWidth().testTag("ticket-batch"),
        label = { Text("Nom du lot") },
        placeholder = { Text("Automatique") },
        singleLine = true,
    )
    Text(
        tr(
            if (readName(state).isBlank())
                "Vide : un nom automatique est donn\u00e9 (num\u00e9ro du lot + date). Il sert \u00e0 retrouver, imprimer ou supprimer ce lot dans Users."
            else
                "Ce nom sert \u00e0 retrouver, imprimer ou supprimer ce lot dans Users."
        ),
        color = KawarTextMuted,
        fontSize = 12.sp,
    )
}

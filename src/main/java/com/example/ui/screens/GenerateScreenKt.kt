package com.example.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.i18n.tr

// Filter-chip groups for the duration and the data amount, plus the callbacks of the
// matching text fields. The state accessors used here (selectedDuration, unlimitedSelected,
// selectedQuantity, selectedUnit, their setters and setCustomText) are declared with the
// rest of GenerateScreen.
@Composable
private fun FlowRowScope.TimeChips(
    selectedDuration: MutableState<String>,
    unlimitedSelected: MutableState<Boolean>,
    customText: MutableState<String?>
) {

    // Chip values carry no spaces, and the selection check strips spaces from the stored duration,
    // so a typed "1 h" still highlights the "1h" chip.
    listOf("30m" to "30 min", "1h" to "1 h", "2h" to "2 h", "3h" to "3 h", "6h" to "6 h", "12h" to "12 h", "1d" to "24 h", "7d" to "7 j").forEach { (value, label) ->

        FilterChip(
            selected = !unlimitedSelected(unlimitedSelected) && selectedDuration(selectedDuration).replace(" ", "") == value,
            onClick = remember(value) {
                {
                    setSelectedDuration(selectedDuration, value)
                    setUnlimitedSelected(unlimitedSelected, false)
                    // Any chip choice clears the custom text so the chip value is the one in
                    // effect.
                    setCustomText(customText, null)
                }
            },
            label = { Text(label) }
        )
    }

    FilterChip(
        selected = unlimitedSelected(unlimitedSelected),
        onClick = remember {
            {
                // The stored duration is kept, so picking a duration chip or typing again starts
                // from it; while unlimited is set, every duration chip shows as unselected.
                setUnlimitedSelected(unlimitedSelected, true)
                setCustomText(customText, null)
            }
        },
        label = { Text(tr("Illimitée")) },
        modifier = Modifier.testTag("time-unlimited")
    )
}

private fun onDurationTextChanged(
    state: MutableState<String>,
    unlimitedSelected: MutableState<Boolean>,
    customText: MutableState<String?>,
    value: String
) {
    state.value = value
    // Typing a duration turns unlimited off, otherwise the typed value would stay hidden behind
    // it.
    unlimitedSelected.value = false
    setCustomText(customText, null)
}

// Placeholder of the duration field: the unlimited label when selected, otherwise a sample value.
@Composable
private fun DurationPlaceholder(unlimitedSelected: MutableState<Boolean>) {
    Text(if (unlimitedSelected(unlimitedSelected)) tr("Illimitée") else "1h")
}

private fun onQuantityTextChanged(
    state: MutableState<String>,
    customText: MutableState<String?>,
    value: String
) {
    // The quantity is capped at 16 characters; longer input is cut, not rejected.
    state.value = value.take(16)
    setCustomText(customText, null)
}

private fun onUnitTextChanged(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun FlowRowScope.UnitChips(
    selectedQuantity: MutableState<String>,
    selectedUnit: MutableState<String>,
    customText: MutableState<String?>
) {

    // A chip is selected only when both quantity and unit match exactly, so "1.0" or "1000 Mo"
    // highlights no chip.
    listOf("500" to "Mo", "1" to "Go", "2" to "Go", "5" to "Go", "10" to "Go").forEach { (quantity, unit) ->

        FilterChip(
            selected = selectedQuantity(selectedQuantity) == quantity && selectedUnit(selectedUnit) == unit,
            onClick = remember(quantity, unit) {
                {
                    setSelectedQuantity(selectedQuantity, quantity)
                    setSelectedUnit(selectedUnit, unit)
                    setCustomText(customText, null)
                }
            },
            label = { Text("$quantity $unit") }
        )
    }
}

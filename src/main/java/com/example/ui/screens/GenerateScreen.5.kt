package com.example.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.example.ui.i18n.tr

// This file holds part of the top-level functions of GenerateScreen.kt: the two rows of
// character-mode filter chips with their labels, and the handlers for the text field,
// the sliders and the prefix input. The members below live in other parts and are used here:
// val charModes: List<Pair<String, String>>
// fun charExample(mode: String): String
// fun modeA(state: MutableState<String>): String
// fun modeB(state: MutableState<String>): String
// fun setModeA(state: MutableState<String>, value: String)
// fun setModeB(state: MutableState<String>, value: String)
// fun setText(state: MutableState<String>, value: String)
// fun setLength(state: MutableIntState, value: Int)
// fun setCount(state: MutableIntState, value: Int)
// fun setPrefix(state: MutableState<String>, value: String)

/* --------------------------- Handlers --------------------------- */

private fun onTextChange(state: MutableState<String>, value: String) = setText(state, value)

/**
 * toInt truncates toward zero, so a slider value of 7.9f sets length 7, not 8.
 */
private fun onLengthSliderChange(state: MutableIntState, value: Float) = setLength(state, value.toInt())

/**
 * Same truncation as the length slider: 2.99f gives a count of 2.
 */
private fun onCountSliderChange(state: MutableIntState, value: Float) = setCount(state, value.toInt())

// Keeps only letters, digits and '-' and cuts the prefix to 6 characters.
private fun onPrefixChange(state: MutableState<String>, value: String) =
    setPrefix(state, value.filter { it.isLetterOrDigit() || it == '-' }.take(6))

/* --------------------------- Mode chips --------------------------- */

@Composable
private fun FlowRowScope.ModeAChips(state: MutableState<String>) {
    // One chip per charModes entry, selected when its mode equals modeA. The click lambda is
    // remembered per mode. The label is the translated label, a middle dot, then charExample for
    // that mode.
    charModes.forEach { (mode, label) ->
        FilterChip(
            selected = modeA(state) == mode,
            onClick = remember(mode) { { setModeA(state, mode) } },
            label = { Text(tr(label) + " \u00b7 " + charExample(mode), fontSize = 12.sp) }
        )
    }
}

@Composable
private fun FlowRowScope.ModeBChips(state: MutableState<String>) {
    // Same list and label format as the mode A chips, but selection and clicks read and write mode
    // B, so both modes offer the same choices.
    charModes.forEach { (mode, label) ->
        FilterChip(
            selected = modeB(state) == mode,
            onClick = remember(mode) { { setModeB(state, mode) } },
            label = { Text(tr(label) + " \u00b7 " + charExample(mode), fontSize = 12.sp) }
        )
    }
}

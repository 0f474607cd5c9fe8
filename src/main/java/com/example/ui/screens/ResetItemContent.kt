/*
 * Draws the reset-option pill at index i with its label shown untranslated, selected when the
 * reset sheet value equals the option id, in the danger tint.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ui.theme.kawarDanger

import kotlin.Pair

// Renders one reset option pill; items are (option id, label) pairs.
class ResetItemContent(
    private val items: List<Pair<String, String>>,
    private val valueState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (id, label) = items[i]
        // The click action is remembered per state and id, and is rebuilt if either changes.
        Pill(
            label = label,
            selected = resetSheetValue(valueState) == id,
            tint = kawarDanger,
            onClick = remember(valueState, id) { ResetSheetValueAction(id, valueState) },
        )
    }
}

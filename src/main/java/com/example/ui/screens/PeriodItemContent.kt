/*
 * Draws the period pill at a lazy-list index: its label key is translated, it shows selected when
 * the shared period state equals its id, and clicks run an action bound to that id.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextPrimary

import kotlin.Pair

// Renders one period pill; items are (period id, label key) pairs.
class PeriodItemContent(
    private val items: List<Pair<String, String>>,
    private val periodState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (id, label) = items[index]
        // The click action is remembered per id, so recompositions reuse it.
        Pill(
            label = label.tr(),
            selected = reportsScreenPeriod(periodState) == id,
            tint = kawarTextPrimary,
            onClick = remember(id) { PeriodSelectAction(id, periodState) },
        )
    }
}

/*
 * Displays a one-line summary of imported sale records: how many there are and the sum of their
 * prices.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.mikhmon.MikhmonScripts

// ─── Card Content Components ──────────────────────────────────────────────────

internal class SalesSummary(private val history: List<MikhmonScripts.SaleRecord>) {

    @Composable
    operator fun RowScope.invoke() {
        val size = history.size
        
        // An empty history sums to zero, showing "0 ventes importées • 0 CFA".
        val ca = history.sumOf { it.price }
        // Total is shown without decimals
        Text("Historique : $size ventes importées • ${ca.toLong()} CFA")
    }
}

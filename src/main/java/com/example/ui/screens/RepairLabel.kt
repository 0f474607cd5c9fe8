/*
 * Composable row content that shows a French label built from the entry's name value; a map
 * without a name key prints null.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class RepairLabel(
    private val entry: Map<String, String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Vérifier ${entry["name"]}")
    }
}

/*
 * Renders one row of a lazy log list by looking up the log map at the given index and showing it
 * through LogsCardContent inside a full-width, rounded, surface-coloured Card.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.kawarSurface

internal class LogsItemContent(private val items: List<Map<String, String>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = scope.run {
        val log = items[index]
        // The Card's content lambda has a ColumnScope receiver, and with(LogsCardContent(log))
        // uses that receiver to call its ColumnScope.invoke extension.
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = kawarSurface)) { with(LogsCardContent(log)) { invoke() } }
    }
}

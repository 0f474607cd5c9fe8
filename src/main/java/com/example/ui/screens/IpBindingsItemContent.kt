/*
 * Renders one row of a lazy list of IP bindings. It takes a LazyItemScope and an index, looks up
 * that binding map, and shows IpBindingsCardContent inside a full-width Card with 18dp rounded
 * corners and the kawarSurface colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.kawarSurface

internal class IpBindingsItemContent(
    private val items: List<Map<String, String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = scope.run {
        // The index must be within the bounds of items, or this lookup throws
        // IndexOutOfBoundsException.
        val binding = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = kawarSurface)
        ) {
            IpBindingsCardContent(binding)
        }
    }
}

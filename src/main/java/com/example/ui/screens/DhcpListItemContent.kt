/*
 * Draws one row of a lazy list: the instance holds the lease list, and each call with a
 * LazyItemScope and an index draws that lease in a full-width rounded card through
 * DhcpCardContent.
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

internal class DhcpListItemContent(private val items: List<Map<String, String>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = scope.run {
        // An index outside the list's bounds throws here, before any card is drawn.
        val lease = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = kawarSurface),
        ) {
            DhcpCardContent(lease)
        }
    }
}

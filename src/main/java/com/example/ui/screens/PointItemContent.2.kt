/*
 * Draws the sales-point pill at a lazy-list index, showing the point's name, selected when the
 * shared point-id state equals the point's id, with a fixed blue tint.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.example.data.SalesPoint

// Renders one sales point pill.
class PointItemContentB(
    private val items: List<SalesPoint>,
    private val pointIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val point = items[index]
        // The click action is remembered per point, so an equal point reuses it on recomposition.
        Pill(
            label = point.name,
            selected = reportsScreenPointId(pointIdState) == point.id,
            tint = Color(0xFF0052D4),
            onClick = remember(point) { PointSelectAction(point, pointIdState) },
        )
    }
}

/*
 * Supplies two item renderers for lazy lists of sales points. PointItemContent reads the shared
 * period, month and profile states on each composition, keeps the sale records tagged with the
 * point, and shows the point's total, count and stock in a PointBlock. PointPillItemContent shows
 * a pill that can be selected. Both write the tapped point's id into the same pointIdState through
 * PointSelectAction, so the block and the pill change one shared selection.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.util.SalesReportExport

internal class PointItemContent(
    private val items: List<SalesPoint>,
    private val records: List<MikhmonScripts.SaleRecord>,
    private val today: String,
    private val stockByPoint: Map<String, Int>?,
    private val points: List<SalesPoint>,
    private val periodState: MutableState<String>,
    private val monthState: MutableState<String>,
    private val profileState: MutableState<String?>,
    private val currency: String,
    private val pointIdState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val point = items[index]
        val period = periodState.value
        val month = monthState.value
        val profile = profileState.value
        val pointId = point.id
        // Sales of the selected period whose comment is tagged with this point
        val periodRecords = remember(records, period, month, profile, today, pointId) {
            // Records are first narrowed to the period, month and profile, with a null profile
            // passed as empty. Records whose comment does not parse as a tag give a null id and
            // are dropped. The list is recomputed only when one of the six keys changes.
            SalesReportExport.select(records, period, month, profile.orEmpty(), today)
                .filter { SalesPointTag.parse(it.comment)?.id == pointId }
        }
        // A null stockByPoint map, or a point missing from it, gives null for available.
        val stock = stockByPoint?.get(point.id)
        // The colour follows the point's position in the full points list, not in items, and
        // cycles through the palette; if POINT_COLORS held 5 colours, the point at position 7
        // would take colour 2.
        val accent = POINT_COLORS[points.indexOf(point) % POINT_COLORS.size]
        PointBlock(
            name = point.name,
            total = amount(currency, periodRecords.sumOf { it.price }),
            count = periodRecords.size,
            available = stock,
            color = accent,
            onClick = remember(point) {
                PointSelectAction(point, pointIdState)
            },
        )
    }
}

// Renders one sales point pill of the reports' point filter.
class PointPillItemContent(
    private val items: List<SalesPoint>,
    private val pointIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val point = items[index]
        Pill(
            label = point.name,
            selected = reportsScreenPointId(pointIdState) == point.id,
            tint = Color(0xFF0052D4),
            onClick = remember(point) { PointSelectAction(point, pointIdState) },
        )
    }
}

/*
 * Renders one sales point card in a lazy list. invoke takes the point at the index, keeps only the
 * sale records whose comment tag names that point, and looks up its stock count. It then passes
 * all of this to SalesPointCardContent inside a bordered, full-width card. The editing, name,
 * location and error MutableState holders are shared by every card, so all cards read and write
 * one edit form.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder

class SalesPointItemContent(
    private val items: List<SalesPoint>,
    private val records: List<MikhmonScripts.SaleRecord>,
    private val stockByPoint: Map<String, Int>?,
    private val reportsAllowed: Boolean,
    private val onGenerate: (String) -> Unit,
    private val editing: MutableState<SalesPoint?>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val point = items[index]
        // Sales whose comment tag points at this sales point.
        val pointSales = records.filter { record ->
            SalesPointTag.parse(record.comment)?.id == point.id
        }
        // A null map, or a point missing from it, shows as 0; for example, a map holding only "a"
        // to 5 gives 0 for point "b". The nullable map itself is still passed on, so the card can
        // check whether it is null.
        val stock = stockByPoint?.get(point.id) ?: 0
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = kawarSurface),
            border = BorderStroke(1.dp, kawarSurfaceBorder),
        ) {
            SalesPointCardContent(
                point,
                reportsAllowed,
                pointSales,
                stockByPoint,
                stock,
                onGenerate,
                editing,
                name,
                location,
                error,
            )
        }
    }
}

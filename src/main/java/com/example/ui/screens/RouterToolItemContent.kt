/*
 * Renders one row of a lazy list of router tools: invoke takes the tool at the given index, wraps
 * it in a full-width card and hands the drawing to RouterToolCardContent. The busy flag, router
 * string and run callback are passed through unchanged. The expected and confirm MutableState
 * holders are shared by every row, so all cards read and write the same pending-confirmation
 * state.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.mikrotik.RouterTool
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarWarning

class RouterToolItemContent(
    private val items: List<RouterTool>,
    private val busy: Boolean,
    private val router: String,
    private val onRun: (RouterTool, String) -> Unit,
    private val expected: MutableState<String?>,
    private val confirm: MutableState<RouterTool?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val tool = items[index]
        // Tools that change the router are highlighted with the warning color.
        val accent = if (tool.writes) kawarWarning else kawarSignal
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    if (tool.writes) kawarWarning.copy(alpha = 0.35f) else kawarSurfaceBorder,
                    RoundedCornerShape(18.dp),
                ),
            colors = CardDefaults.cardColors(containerColor = kawarSurface),
        ) {
            // The accent chosen above is passed in, so the card's inner content uses the same
            // write or read coloring as its border.
            RouterToolCardContent(
                tool,
                busy,
                router,
                onRun,
                accent,
                expected,
                confirm,
            )
        }
    }
}

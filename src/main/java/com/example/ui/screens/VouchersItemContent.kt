package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mikhmon.VoucherTemplates
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary

/** Rangée de tickets kawar */
private class VouchersItemContent(
    private val items: List<List<VoucherTemplates.VoucherItem>>,
    private val ticketMarginMmDelegate: MutableState<Float>,
    private val ticketPaddingMmDelegate: MutableState<Float>,
    private val hotspotName: String,
    private val gridColumnsDelegate: MutableState<Int>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Draws one row of tickets; i indexes the pre-grouped rows in items, so it must stay below
     * items.size.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val rowItems = items[i]
    // Margin and padding values are used directly as dp and never drop below 2 dp, so a zero or
    // negative setting still leaves a visible gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy((ticketMarginMmDelegate.value.dp).coerceAtLeast(2.dp)),
        verticalAlignment = Alignment.Top
    ) {
        rowItems.forEach { item ->
            val code = if (item.usermode == "vc") item.username else item.password
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(3.dp))
                    .background(kawarBg)
                    .padding((ticketPaddingMmDelegate.value.dp).coerceAtLeast(2.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only the first 8 characters of the hotspot name are shown, on one line, to
                    // fit narrow tickets.
                    Text(
                        hotspotName.take(8),
                        color = kawarSignal,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Text(
                        code,
                        color = kawarTextPrimary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                    // Price and ticket number share one line; the duration below may wrap since it
                    // has no maxLines.
                    Text("${item.price} • #${item.num}", color = kawarTextMuted, fontSize = 7.sp, maxLines = 1)
                    Text(
                        "Durée : ${VoucherTemplates.displayTimeLimit(item.timeLimit)}",
                        color = kawarTextPrimary,
                        fontSize = 7.sp
                    )
                }
            }
        }
        // Complète une rangée incomplète pour garder la largeur des colonnes
        if (rowItems.size < gridColumnsDelegate.value) {
            // A short row gets a spacer weighted by the missing slots, e.g. 2 tickets in a
            // 3-column grid adds weight 1, so each ticket stays one third wide.
            Spacer(modifier = Modifier.weight((gridColumnsDelegate.value - rowItems.size).toFloat()))
        }
    }
    }
}

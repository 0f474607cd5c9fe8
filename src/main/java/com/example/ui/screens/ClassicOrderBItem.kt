/*
 * Draws one selectable plan card in a lazy list, picking the plan from the list by its index. Its
 * click handler is built by SelectOrderAction from the plan and the shared selection state. Its
 * colors depend on whether that state holds this plan's id. Price and router limit come from the
 * plan's optional quote object when there is one, and otherwise from the plan's own fields.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.i18n.tr
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.util.SalesReportExport

import org.json.JSONObject

@Composable
fun LazyItemScope.ClassicOrderBItem(
    plans: List<JSONObject>,
    selectedPlanId: MutableState<String?>,
    cheapestId: String?,
    index: Int,
) {
    // The index must lie within plans, or the list lookup throws.
    val plan = plans[index]
    // Selection is matched by id string. A null selection highlights no card, because optString
    // never returns null.
    val isSelected = plan.optString("id") == selectedPlanId.value
    val quote = plan.optJSONObject("quote")

    Column(
        modifier = Modifier
            .width(150.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) Brush.linearGradient(listOf(Color(0xFF0052D4), Color(0xFF2F7BFF))) else kawarSurface.let { androidx.compose.ui.graphics.SolidColor(it) })
            .clickable(onClick = SelectOrderAction(plan, selectedPlanId))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The badge appears only on the card whose id equals cheapestId, so a null cheapestId
        // shows no badge.
        if (plan.optString("id") == cheapestId) {
            Text(
                tr("LE PLUS COMPLET"),
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                color = if (isSelected) Color(0xFF0B2A7A) else Color.White,
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (isSelected) Color.White else Color(0xFF0052D4))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
        Text(
            plan.optString("name"),
            color = if (isSelected) Color.White else kawarTextPrimary,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
        // Any quote object overrides priceCfa, even one without amountCfa, because optLong then
        // gives 0 rather than null. For example, an empty quote with priceCfa 5000 displays a
        // formatted 0.
        Text(
            SalesReportExport.amount((quote?.optLong("amountCfa") ?: plan.optLong("priceCfa")).toDouble()) + " F CFA",
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            color = if (isSelected) Color.White else kawarTextPrimary,
        )
        // routerLimit follows the same rule: a present quote supplies it, as 0 when the key is
        // missing.
        Text(
            "${plan.optInt("durationDays")} ${tr("jours")} · ${quote?.optInt("routerLimit") ?: plan.optInt("routerLimit")} MikroTik",
            fontSize = 11.sp,
            color = if (isSelected) Color.White.copy(alpha = 0.85f) else kawarTextMuted,
        )
        // The chip needs the key itself, so a quote without discountPercent never shows a 0 %
        // chip.
        if ((quote != null) && quote.has("discountPercent")) {
            Text(
                "−${quote.optInt("discountPercent")} %",
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                color = if (isSelected) Color(0xFF3D2600) else Color(0xFF00873A),
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (isSelected) Color(0xFFFFB648) else Color(0xFFE2F6EB))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

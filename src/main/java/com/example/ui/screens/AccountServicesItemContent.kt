/*
 * Renders one row of a lazy list for an account's invoice or receipt, read from a JSONObject at
 * the given index. The left column shows kind, plan and detail above the amount and issue date,
 * followed by a coloured status badge and a download button. The button's click action is built
 * from this instance, the row's object, the snapshot, the context and the shared result state, and
 * is remembered for reuse.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CentralSnapshot
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.util.SalesReportExport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal class AccountServicesItemContent(
    private val items: List<*>,
    private val context: Context,
    private val snapshot: CentralSnapshot,
    private val resultDelegate: MutableState<String?>,
    private val accent: Color,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject and the index in range, or the cast or lookup throws.
        val o = items.get(index) as JSONObject
        val status = o.optString("status")

        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(kawarSurface)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets this column take all the width the badge and button leave free.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Only "paid" gives a receipt; any other status, including a missing one, is shown
                // as an invoice.
                val kind = if (status == "paid") "Reçu" else "Facture"
                val plan = o.optString("planName")
                // Add-ons show the extra routers, plans their duration in months
                val detail = if (o.optBoolean("addon")) " · +${o.optInt("addRouters")} MikroTik"
                else if (o.optInt("months") <= 0) ""
                else " · ${o.optInt("months")} mois"
                Text(
                    text = kind + " · " + plan + detail,
                    color = kawarTextPrimary, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1
                )
                // issuedAt is read as epoch milliseconds, so a missing value prints 01/01/1970;
                // the amount is passed to SalesReportExport.amount as a Double.
                Text(
                    text = SalesReportExport.amount(o.optLong("amountCfa").toDouble()) + " F CFA · " +
                        SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(o.optLong("issuedAt"))),
                    color = kawarTextSecondary, fontSize = 12.sp
                )
            }
            // Label, text colour and background below share one three-way choice: "paid",
            // "pending", then any other status.
            val statusLabel = if (status == "paid") "Payé" else if (status == "pending") "En vérification" else "À régler"
            val statusColor = Color(if (status == "paid") 0xFF0B6B35 else if (status == "pending") 0xFF8A5A00 else 0xFFB42318)
            Text(
                text = statusLabel,
                modifier = Modifier.clip(RoundedCornerShape(99.dp))
                    .background(Color(if (status == "paid") 0xFFE2F6EB else if (status == "pending") 0xFFFFF4D6 else 0xFFFDE8E7))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            IconButton(
                onClick = remember(context, o, snapshot) {
                    AccountServicesDocumentAction(this, o, snapshot, context, resultDelegate)
                },
                content = { AccountServicesDownloadIcon(accent) }
            )
        }
    }

}

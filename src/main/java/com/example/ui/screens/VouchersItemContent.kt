/*
 * Draws vouchers as rows of a lazy list. VoucherGridRowContent lays out one row of compact tickets
 * from lists that are already chunked into rows. VouchersItemContent renders one voucher through
 * its template into a card. Both look up their item by the index they are invoked with, so an
 * index outside the list throws. The card renders its text, or uses the template error in its
 * place, and then passes it to VouchersItemCardContent. That function decides how the text is
 * shown and offers printing of that single ticket.
 */
package com.example.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.mikhmon.VoucherTemplates
import com.example.templates.VoucherPaper
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.util.VoucherExporter

/** Rangée de tickets kawar */
internal class VoucherGridRowContent(
    private val items: List<List<VoucherTemplates.VoucherItem>>,
    private val ticketMarginMmDelegate: MutableState<Float>,
    private val ticketPaddingMmDelegate: MutableState<Float>,
    private val hotspotName: String,
    private val gridColumnsDelegate: MutableState<Int>,
) {
    /**
     * Row i of the grid. Margin and padding values are used directly as dp and floored at 2.dp, so
     * a margin of 0.5 gives 2.dp gaps and a margin of 3 gives 3.dp gaps. Because the three
     * MutableState values are read here, changing them recomposes the row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val rowItems = items[i]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy((ticketMarginMmDelegate.value.dp).coerceAtLeast(2.dp)),
        verticalAlignment = Alignment.Top
    ) {
        // Tickets in "vc" user mode show the username as their code; every other mode shows the
        // password.
        rowItems.forEach { item ->
            val code = if (item.usermode == "vc") item.username else item.password
            // Every ticket has weight 1f, so the tickets in a row share the width equally after
            // the gaps.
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
                    // At most eight characters of the hotspot name fit. A 12-character name shows
                    // its first 8, and a shorter name is shown whole.
                    Text(
                        hotspotName.take(8),
                        color = kawarSignal,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    // The code is the largest line, in monospace, and is cut to one line.
                    Text(
                        code,
                        color = kawarTextPrimary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                    // Price and ticket number share one muted line.
                    Text("${item.price} • #${item.num}", color = kawarTextMuted, fontSize = 7.sp, maxLines = 1)
                    // The time limit is formatted by VoucherTemplates.displayTimeLimit.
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
            // With 3 columns and a last row of 1 ticket, the spacer gets weight 2. The ticket then
            // keeps one third of the width, like the tickets in full rows.
            Spacer(modifier = Modifier.weight((gridColumnsDelegate.value - rowItems.size).toFloat()))
        }
    }
    }
}

/**
 * Card for one voucher in a flat list. Every row of the list shares the same template, error,
 * hotspot, DNS name, paper and context.
 */
internal class VouchersItemContent(
    private val items: List<VoucherTemplates.VoucherItem>,
    private val currentTemplateError: String?,
    private val currentTemplateContent: String,
    private val hotspotName: String?,
    private val dnsName: String?,
    private val paper: VoucherPaper,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The template is rendered again on every recomposition of this item.
        val currentItem = items[index]
        // A template error is shown in place of the rendered voucher
        val rendered = currentTemplateError ?: VoucherTemplates.renderVoucher(
            template = currentTemplateContent,
            item = currentItem,
            hotspotName = hotspotName,
            dnsName = dnsName
        )

        // The outlined card border keeps its default shape and width, but its brush is replaced
        // with a solid kawarSurfaceBorder colour.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = kawarSurface
            ),
            border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(kawarSurfaceBorder))
        ) {
            // Both the raw template and the rendered text are passed on: the raw one is needed for
            // printing, the rendered one for display.
            VouchersItemCardContent(
                currentTemplateError = currentTemplateError,
                currentTemplateContent = currentTemplateContent,
                currentItem = currentItem,
                hotspotName = hotspotName,
                dnsName = dnsName,
                paper = paper,
                rendered = rendered,
                context = context
            )
        }
    }
}

/**
 * One voucher as its template draws it: an HTML template in the sandboxed voucher WebView, a
 * plain-text one as monospaced text, and a button printing this ticket alone.
 */
@Composable
private fun VouchersItemCardContent(
    currentTemplateError: String?,
    currentTemplateContent: String,
    currentItem: VoucherTemplates.VoucherItem,
    hotspotName: String?,
    dnsName: String?,
    paper: VoucherPaper,
    rendered: String,
    context: Context
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Order matters here. The error branch comes first, so error text is never loaded into the
        // WebView even if it contains '<'. Any '<' anywhere in the rendered text selects HTML;
        // only text with no '<' is shown as plain text.
        when {
            currentTemplateError != null -> Text(rendered, color = kawarDanger, fontSize = 12.sp)
            '<' in rendered -> AndroidView(
                factory = { WebView(it).also(VoucherExporter::configureVoucherWebView) },
                update = { web ->
                    // Reloads only when the rendered ticket changed, so scrolling keeps the page.
                    if (web.tag != rendered) {
                        // The tag remembers the last string that was loaded, so the next update
                        // can compare against it.
                        web.tag = rendered
                        // The page is loaded as UTF-8 HTML with no base URL and no history URL.
                        web.loadDataWithBaseURL(null, rendered, "text/html", "UTF-8", null)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(220.dp)
            )
            else -> Text(rendered.trim('\n'), color = kawarTextPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the label fill the free width, which pushes the button to the end of
            // the row.
            Text("#${currentItem.num} · ${currentItem.username}", color = kawarTextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // Printing is offered only when the template rendered without error. A printable page
            // is built from the raw template for this one item, using its currency, the hotspot
            // name or an empty string, and the chosen paper. The print job is named "Ticket_"
            // followed by the username.
            if (currentTemplateError == null) TextButton(onClick = {
                val html = VoucherTemplates.printableTemplateHtml(currentTemplateContent, listOf(currentItem), currentItem.currency, hotspotName.orEmpty(), paper, dnsName)
                VoucherExporter.printHtml(context, html, "Ticket_${currentItem.username}", paper)
            }) { Text("Imprimer ce ticket") }
        }
    }
}

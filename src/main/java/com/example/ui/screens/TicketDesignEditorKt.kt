/*
 * Renders and edits the look of a printable voucher ticket held in a
 * MutableState<TicketVisualDesign>. Each update helper copies the current design from readDesign
 * with one field replaced, cutting text fields to a fixed length, and passes the copy to
 * writeDesign, so every edit yields a new design value. TicketDesignPreview turns a design into
 * HTML through VoucherTemplates.printableTemplateHtml and shows it in a WebView with scripts and
 * loads switched off. That view shows either a full sheet of demo vouchers or one ticket cut from
 * the grid. LegacyTicketDesignPreview draws an approximation of the same ticket with Compose
 * widgets instead of HTML.
 */
package com.example.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.mikhmon.VoucherTemplates
import com.example.templates.LogoPlacement
import com.example.templates.TicketVisualDesign
import com.example.templates.TypeScale
import java.util.Locale

/**
 * Maps a switch index to one visibility flag: 0 through 7 select showPrice to showLogo in order,
 * and every other index, negative ones included, sets forceLtr. For example index 3 with true
 * yields a copy with showNetwork = true and every other field unchanged.
 */
private fun updateFlagGroupOne(index: Int, state: MutableState<TicketVisualDesign>, value: Boolean) {
    val current = readDesign(state)
    val next = when (index) {
        0 -> current.copy(showPrice = value)
        1 -> current.copy(showTime = value)
        2 -> current.copy(showProfile = value)
        3 -> current.copy(showNetwork = value)
        4 -> current.copy(showBars = value)
        5 -> current.copy(showSeller = value)
        6 -> current.copy(showQr = value)
        7 -> current.copy(showLogo = value)
        else -> current.copy(forceLtr = value)
    }
    writeDesign(state, next)
}
/**
 * Same pattern for the print-layout flags: 0 consolidatePrint, 1 inlineUserPassword, 2
 * singleLineRows, and any other index sets tightText.
 */
private fun updateFlagGroupTwo(index: Int, state: MutableState<TicketVisualDesign>, value: Boolean) {
    val current = readDesign(state)
    val next = when (index) {
        0 -> current.copy(consolidatePrint = value)
        1 -> current.copy(inlineUserPassword = value)
        2 -> current.copy(singleLineRows = value)
        else -> current.copy(tightText = value)
    }
    writeDesign(state, next)
}
private fun updatePerPage(state: MutableState<TicketVisualDesign>, value: Float) {
    // Slider values are truncated toward zero, so 3.9 stores 3 and anything below 1 stores 0,
    // which leaves the sheet preview empty and skips the single-cell rewrite.
    writeDesign(state, readDesign(state).copy(perPage = value.toInt()))
}
private fun updateTitle(state: MutableState<TicketVisualDesign>, value: String) {
    // Each text setter keeps at most a fixed number of leading characters and silently drops the
    // rest; a 30-character title is stored as its first 24.
    writeDesign(state, readDesign(state).copy(title = value.take(24)))
}
private fun updateHeader(state: MutableState<TicketVisualDesign>, value: String) {
    writeDesign(state, readDesign(state).copy(header = value.take(140)))
}
private fun updateSubheader(state: MutableState<TicketVisualDesign>, value: String) {
    writeDesign(state, readDesign(state).copy(subheader = value.take(60)))
}
private fun updateCaption(state: MutableState<TicketVisualDesign>, value: String) {
    writeDesign(state, readDesign(state).copy(caption = value.take(50)))
}
private fun updateNote(state: MutableState<TicketVisualDesign>, value: String) {
    // The note is stored as footer, capped at 160 characters, which is the footer
    // LegacyTicketDesignPreview prints.
    writeDesign(state, readDesign(state).copy(footer = value.take(160)))
}
/**
 * sheet chooses between a full page of demo vouchers and one ticket sized to a single grid cell.
 */
@Composable private fun TicketDesignPreview(design: TicketVisualDesign, currency: String, seller: VoucherTemplates.VoucherItem, sheet: Boolean = false) {
    // The HTML is rebuilt only when design, currency, seller or sheet changes; other
    // recompositions reuse the cached string.
    val html = remember(design, currency, seller, sheet) {
        if (sheet) {
            // Makes perPage copies of the sample voucher numbered from 1, with name and password
            // DEMO001, DEMO002 and so on; a perPage of 0 or less gives an empty list.
            val demo = (1..design.perPage).map { index ->
                seller.copy(index = index, name = "DEMO%03d".format(index), password = "DEMO%03d".format(index))
            }
            VoucherTemplates.printableTemplateHtml(
                design.html(),
                demo,
                currency,
                org = "portail.local",
                paper = design.paper
            )
        } else {
            val base = VoucherTemplates.printableTemplateHtml(
                design.html(),
                listOf(seller),
                currency,
                org = "portail.local",
                paper = design.paper
            )
            // Precondition: gridSize must be non-null whenever perPage is positive, since the !!
            // accesses below throw otherwise.
            if (design.perPage > 0 && !sheet) {
                // Shrink the sheet to a single grid cell so one ticket fills the preview
                val cellW = "%.1f".format(Locale.US, 200.0 / design.gridSize!!.first.toDouble())
                val cellH = "%.1f".format(Locale.US, 287.0 / design.gridSize!!.second.toDouble())
                // Each replace changes the HTML only where the template contains exactly that
                // text; otherwise that rule is left as it was. The viewport swap scales the single
                // cell up to the device width.
                base
                    .replace(".sheet { width:200mm; height:287mm;", ".sheet { width:${cellW}mm; height:${cellH}mm;")
                    .replace("grid-template-columns:repeat(${design.gridSize!!.first}, 1fr); grid-template-rows:repeat(${design.gridSize!!.second}, 1fr);", "grid-template-columns:1fr; grid-template-rows:1fr;")
                    .replace("<meta name=\"viewport\" content=\"width=820\">", "<meta name=\"viewport\" content=\"width=device-width, initial-scale=2.2\">")
            } else base
        }
    }
    // The WebView is built once, update feeds it new HTML, and onRelease destroys it when it
    // leaves the composition.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Scripts, file and content access and network loads are all off, so the page is
                // drawn only from the inline HTML string.
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.blockNetworkLoads = true
                // Wide viewport with overview mode fits the page's declared viewport width to the
                // view; pinch zoom works without on-screen zoom buttons.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                setBackgroundColor(0xFFFFFFFF.toInt())
            }
        },
        update = { web ->
            // Reload only when the rendered HTML has changed
            if (web.tag != html) {
                // The last loaded HTML is kept in the view's tag so the check above can skip
                // reloading identical content on recomposition.
                web.tag = html
                web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
        onRelease = { web -> web.destroy() },
        modifier = Modifier
            .fillMaxWidth()
            .height(if (sheet) 460.dp else 300.dp)
            .testTag("ticket-html-preview")
    )
}
/**
 * Draws the ticket with Compose widgets and fixed sample text rather than the HTML template, using
 * the design's colours, corner radius and type scale.
 */
@Composable private fun LegacyTicketDesignPreview(design: TicketVisualDesign, currency: String, seller: VoucherTemplates.VoucherItem) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(design.radius.dp),
        color = colorOf(design.background),
        contentColor = colorOf(design.ink),
        border = BorderStroke(1.dp, colorOf(design.accent))
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The logo pill appears only when logoLabel is non-null, showLogo is on and the
            // placement is not Background.
            design.logoLabel?.takeIf { design.showLogo && design.logoPlacement != LogoPlacement.Background }?.let {
                Surface(color = colorOf(design.accent), shape = RoundedCornerShape(999.dp)) {
                    Text(it, color = colorOf(design.background), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
                }
            }
            // Small type scale shrinks the title and credentials, Large enlarges only the price
            // line, and other scales use the middle styles.
            Text(design.title, fontWeight = FontWeight.Black, color = colorOf(design.accent), style = if (design.typeScale == TypeScale.Small) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleSmall)
            if (design.showPrice) Text("Ticket 3h 4200 $currency", fontWeight = FontWeight.Black, style = if (design.typeScale == TypeScale.Large) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium)
            Text("User: USER2K4, Pass: PASS2K4", style = if (design.typeScale == TypeScale.Small) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall)
            if (design.showProfile) Text("3h", style = MaterialTheme.typography.labelSmall)
            // The network line needs both a non-blank network on the sample voucher and the
            // showNetwork flag.
            if (seller.network.isNotBlank() && design.showNetwork) Text(seller.network, style = MaterialTheme.typography.labelSmall)
            // Shown when either date field is set; validUntil is printed, or timeLeft when
            // validUntil is blank.
            if (design.showTime && (seller.validUntil.isNotBlank() || seller.timeLeft.isNotBlank())) Text("Validité: ${seller.validUntil.ifBlank { seller.timeLeft }}", style = MaterialTheme.typography.labelSmall)
            if (design.showBars) {
                Row(Modifier.height(12.dp), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    // Twelve accent-coloured bars 1 to 3 dp wide with 1 dp gaps form a
                    // barcode-like strip whose pattern never changes.
                    listOf(1, 2, 1, 3, 1, 2, 2, 1, 3, 1, 2, 1).forEach { w -> Box(Modifier.width(w.dp).fillMaxHeight().background(colorOf(design.accent))) }
                }
            }
            // The footer is always drawn, even when empty; no flag hides it.
            Text(design.footer, style = MaterialTheme.typography.labelSmall, color = colorOf(design.accent))
        }
    }
}

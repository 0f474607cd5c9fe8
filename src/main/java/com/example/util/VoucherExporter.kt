/*
 * Produces voucher exports in three forms: a PDF with a configurable grid drawn on a background
 * coroutine, a PDF with a fixed 4 by 5 card layout, and a semicolon-separated CSV. Each form is
 * written to the app cache directory and offered through a share chooser using a FileProvider URI
 * with read permission granted. HTML vouchers are printed instead by loading them into a
 * locked-down WebView. That WebView's print adapter is handed to PrintManager, and the WebView is
 * destroyed once the job finishes. exportHtmlPdf only shows a hint toast before delegating to
 * printHtml.
 */
package com.example.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider

import com.example.mikhmon.VoucherTemplates
import com.example.templates.VoucherPaper

import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; each export builds its own paints, document and file.
 */
object VoucherExporter {

    // ══════════════════ PDF NATIF Android ══════════════════
    fun exportGridPdf(
        context: Context,
        vouchers: List<VoucherTemplates.VoucherItem>,
        hotspotName: String,
        columns: Int,
        pageMarginMm: Float,
        ticketMarginMm: Float,
        ticketPaddingMm: Float,
        fontSizePt: Float,
        onComplete: () -> Unit
    ) {
        // A new scope is created per call and nothing shown cancels it; the whole export runs on
        // IO, and UI work hops to Main.
        CoroutineScope(Dispatchers.IO).launch {
            // Kept outside the inner block so the catch below can delete a file that was created
            // but not fully used.
            var outputFile: File? = null
            try {
                // An empty list throws here; the catch turns it into the error toast, and
                // onComplete still runs.
                require(vouchers.isNotEmpty())
                // Column counts outside 6..10 are clamped; for example 4 becomes 6 and 12 becomes
                // 10.
                val cols = columns.coerceIn(6, 10)
                // A4 size in PDF points (1/72 inch).
                val pageWidth = 595f
                val pageHeight = 842f
                // Millimetres become points via mm × 72 / 25.4, so 5 mm gives about 14.17 pt; only
                // the page margin is clamped (1–15 mm), while gap and padding are used as given.
                val margin = pageMarginMm.coerceIn(1f, 15f) * 72f / 25.4f
                val gap = ticketMarginMm * 72f / 25.4f
                val ticketPadding = ticketPaddingMm * 72f / 25.4f
                // With 6 columns, a 14.17 pt margin and a 2 mm (5.67 pt) gap: (595 − 28.35 − 5 ×
                // 5.67) / 6 ≈ 89.7 pt per ticket.
                val ticketWidth = (pageWidth - margin * 2f - gap * (cols - 1)) / cols
                // The grid always has 10 rows and 9 gaps; with the same values: (842 − 28.35 −
                // 51.03) / 10 ≈ 76.3 pt.
                val ticketHeight = (pageHeight - margin * 2f - gap * 9f) / 10f

                // The random UUID keeps repeated exports from overwriting each other; apply
                // records the file before anything is written.
                val file = File(context.cacheDir, "tickets_${UUID.randomUUID()}.pdf").apply {
                    outputFile = this
                }
                // Closed in the finally below whether drawing succeeds or throws.
                val pdf = PdfDocument()
                try {
                    val border = Paint().apply { color = 0xFF888888.toInt(); style = Paint.Style.STROKE; strokeWidth = 0.5f }
                    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt() }

                    // One page holds exactly cols × 10 tickets; 130 vouchers with 6 columns give
                    // pages of 60, 60 and 10.
                    vouchers.chunked(cols * 10).forEachIndexed { pageIndex, pageVouchers ->
                        val page = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth.toInt(), pageHeight.toInt(), pageIndex + 1).create())
                        pageVouchers.forEachIndexed { i, v ->
                            val col = i % cols
                            // Filled row by row: index 7 with 6 columns lands at column 1, row 1.
                            val row = i / cols
                            val left = margin + col * (ticketWidth + gap)
                            val top = margin + row * (ticketHeight + gap)
                            page.canvas.drawRect(left, top, left + ticketWidth, top + ticketHeight, border)
                            // Order matters: index 2 is the username, which the loop below draws
                            // in monospace and slightly larger. The list holds 6 to 8 lines
                            // depending on mode and point name.
                            val lines = buildList {
                                add(hotspotName)
                                add("#${v.num} • ${v.profile}")
                                add(v.username)
                                if (v.usermode == "up") add("Mdp : ${v.password}")
                                add("Prix : ${v.price}")
                                add("Validité : ${v.validity.ifBlank { "Illimitée" }}")
                                add("Durée : ${VoucherTemplates.displayTimeLimit(v.timeLimit)}")
                                if (v.pointName.isNotBlank()) add("${v.pointName} • ${v.pointLocation}")
                            }
                            // Each line gets the smaller of font + 3 and the inner height divided
                            // evenly. With font 8, height 76.26, padding 2.83 and 7 lines: min(11,
                            // 70.6 / 7 ≈ 10.08) = 10.08, so actualFont = min(8, 8.58) = 8.
                            val lineHeight = min(fontSizePt + 3f, (ticketHeight - ticketPadding * 2f) / lines.size)
                            val actualFont = min(fontSizePt, lineHeight - 1.5f)
                            // Throws on the first ticket that fails, aborting the whole export;
                            // the message reaches the user through the catch toast.
                            require(actualFont >= 4f && ticketWidth - ticketPadding * 2f >= 12f) {
                                "Marges trop grandes pour cette grille. Réduisez les marges ou le nombre de colonnes."
                            }
                            // The first baseline sits one font height plus 1.5 pt below the padded
                            // top edge.
                            var y = top + ticketPadding + actualFont + 1.5f
                            lines.forEachIndexed { lineIndex, line ->
                                textPaint.typeface =
                                    if (lineIndex == 2) Typeface.MONOSPACE else Typeface.DEFAULT
                                // Size is reset for every line, so a shrink applied to one line
                                // does not carry over to the next.
                                textPaint.textSize =
                                    if (lineIndex == 2) actualFont + 1.5f else actualFont
                                // A line wider than the inner width is scaled down proportionally
                                // so its measured width roughly equals that inner width.
                                if (textPaint.measureText(line) > ticketWidth - ticketPadding * 2f) {
                                    textPaint.textSize *=
                                        (ticketWidth - ticketPadding * 2f) / textPaint.measureText(line)
                                }
                                // Centred using the width after any shrink; a shrunk line
                                // therefore starts near left + padding.
                                val x = left + (ticketWidth - textPaint.measureText(line)) / 2f
                                page.canvas.drawText(line, x, y, textPaint)
                                y += lineHeight
                            }
                        }
                        pdf.finishPage(page)
                    }
                    // use closes the stream after writeTo even if writing fails.
                    file.outputStream().use(pdf::writeTo)
                } finally {
                    pdf.close()
                }

                // startActivity and the toast need the main thread.
                withContext(Dispatchers.Main) {
                    // Requires a provider declared with this authority whose paths cover the cache
                    // directory; otherwise it throws, and the catch deletes the file.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "application/pdf"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                // The URI is set both as EXTRA_STREAM and as ClipData, and the
                                // read flag applies to URIs in the intent's ClipData.
                                clipData = ClipData.newRawUri("Tickets PDF", uri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            },
                            "Enregistrer ou partager le PDF"
                        )
                    )
                }
            } catch (e: Exception) {
                // Runs for any failure, including one after the file was fully written, such as a
                // failing share.
                outputFile?.delete()
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Export PDF impossible : ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // onComplete is called on Main after both success and failure.
                withContext(Dispatchers.Main) { onComplete() }
            }
        }
    }

    /** Methodes sandbox : pas de JavaScript, pas de fichiers, pas d'acces reseau/local. */
    fun configureVoucherWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = false; domStorageEnabled = false
            allowFileAccess = false; allowContentAccess = false
            allowFileAccessFromFileURLs = false; allowUniversalAccessFromFileURLs = false
            blockNetworkLoads = true; javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        // printHtml later replaces this client with a subclass, so the request rules below stay in
        // effect.
        webView.webViewClient = SafeVoucherClient()
    }

    /**
     * Open so printHtml can add onPageFinished while keeping these request rules.
     */
    private open class SafeVoucherClient : WebViewClient() {
        /**
         * Returning null lets data: and about: URLs load normally, and the null base URL in
         * printHtml resolves to about:blank. Every other scheme, such as http, https or file,
         * receives an empty text/plain body, so external images and stylesheets render as nothing.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? = when (request?.url?.scheme) {
            "data", "about" -> null
            else -> WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        }
        /**
         * Returning true cancels every navigation the page attempts.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean = true
        /**
         * The deprecated string overload is still called on older API levels, so it is overridden
         * too.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
    }

    /** Export PDF via la boite d'impression (l'utilisateur choisit « Enregistrer au format PDF ») */
    fun exportHtmlPdf(context: Context, htmlContent: String, jobName: String, paper: VoucherPaper = VoucherPaper.A4) {
        // Shown before the system print dialog opens, because saving as PDF is chosen there.
        Toast.makeText(
            context,
            "Choisissez « Enregistrer au format PDF » dans la destination.",
            Toast.LENGTH_LONG
        ).show()
        // printHtml does all the work and posts it to the main thread.
        printHtml(context, htmlContent, jobName, paper)
    }

    /** Impression HTML directe depuis l'application (PrintManager natif Android) */
    fun printHtml(
        context: Context,
        htmlContent: String,
        jobName: String = "Tickets_SAMPLE_NET",
        paper: VoucherPaper = VoucherPaper.A4
    ) {
        // This try covers only posting the block; code inside the posted block runs later and
        // outside it.
        try {
            // The WebView is created and used on the main looper, so callers may invoke this from
            // any thread.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                val webView = WebView(context)
                configureVoucherWebView(webView)
                // This replaces the client set just above, inheriting its blocking rules and
                // adding the print trigger.
                webView.webViewClient = object : SafeVoucherClient() {
                    private var started = false
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // onPageFinished can fire more than once for a load; the flag makes sure
                        // only one print job is started.
                        if (started) return; started = true
                        // With no print service, the WebView is destroyed and the method returns
                        // without printing.
                        val pm = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                            ?: run {
                                webView.destroy(); Toast.makeText(context, "Service d'impression non disponible", Toast.LENGTH_SHORT).show(); return }
                        // WebView's own adapter renders the document; it is wrapped so the WebView
                        // is not destroyed until the print framework calls onFinish.
                        val delegate = webView.createPrintDocumentAdapter(jobName)
                        // Thermal papers get a custom monochrome media size built from the paper's
                        // fields (MediaSize takes mils); every other paper maps to ISO A4 in
                        // colour. These are initial settings the user can change in the dialog.
                        val attrs = PrintAttributes.Builder()
                            .setMediaSize(
                                if (paper.thermal) PrintAttributes.MediaSize(
                                    paper.name,
                                    paper.label, paper.widthMils,
                                    paper.heightMils
                                ) else PrintAttributes.MediaSize.ISO_A4
                            )
                            .setColorMode(if (paper.thermal) PrintAttributes.COLOR_MODE_MONOCHROME else PrintAttributes.COLOR_MODE_COLOR)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
                        val adapter = object : PrintDocumentAdapter() {
                            override fun onStart() = delegate.onStart()
                            override fun onLayout(
                                oldAttributes: PrintAttributes?,
                                newAttributes: PrintAttributes?,
                                cancellation: CancellationSignal?,
                                callback: LayoutResultCallback?,
                                extras: Bundle?
                            ) = delegate.onLayout(oldAttributes, newAttributes, cancellation, callback, extras)
                            override fun onWrite(
                                pages: Array<out PageRange>?,
                                destination: ParcelFileDescriptor?,
                                cancellation: CancellationSignal?,
                                callback: WriteResultCallback?
                            ) = delegate.onWrite(pages, destination, cancellation, callback)
                            override fun onFinish() {
                                delegate.onFinish(); webView.destroy()
                            }
                        }
                        // The print UI opens here, and layout and write calls then go through the
                        // wrapper to the delegate.
                        pm.print(jobName, adapter, attrs)
                    }
                }
                // Loading the HTML triggers onPageFinished, which starts printing.
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Erreur impression: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Exporte et partage les vouchers en format PDF (hors ligne).
     */
    fun exportAndSharePdf(
        context: Context,
        vouchers: List<VoucherTemplates.VoucherItem>,
        hotspotName: String = "SAMPLE NET+"
    ): Uri? {
        // Runs entirely on the caller's thread, including file I/O. Returns the shared URI, or
        // null after a toast on any failure.
        try {
            val pdfFile = File(context.cacheDir, "tickets_sample_${System.currentTimeMillis()}.pdf")
            val pdfDocument = PdfDocument()
            try {
            
            // Configuration A4 standard (210mm x 297mm ~ 595 x 842 points)
            val pageWidth = 595
            val pageHeight = 842
            
            // Dessinage
            val itemsPerPage = 20 // 4 x 5 grille
            // 20 tickets per page in 4 columns by 5 rows; 45 vouchers give pages of 20, 20 and 5.
            val chunks = vouchers.chunked(itemsPerPage)
            
            val paint = Paint().apply {
                isAntiAlias = true
                textSize = 9f
                color = Color.DKGRAY
            }
            
            val titlePaint = Paint().apply {
                isAntiAlias = true
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                color = Color.BLACK
            }
            
            val borderPaint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 1f
                color = Color.LTGRAY
            }
            
            val bgPaint = Paint().apply {
                style = Paint.Style.FILL
                color = Color.rgb(248, 250, 252) // Slate 50
            }

            val codePaint = Paint().apply {
                isAntiAlias = true
                textSize = 11f
                typeface = Typeface.MONOSPACE
                color = Color.rgb(15, 23, 42) // Slate 900
            }

            val pricePaint = Paint().apply {
                isAntiAlias = true
                textSize = 9f
                typeface = Typeface.DEFAULT_BOLD
                color = Color.rgb(16, 185, 129) // Emerald
            }

            for ((pageIndex, pageVouchers) in chunks.withIndex()) {
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex + 1).create()
                val page = pdfDocument.startPage(pageInfo)
                val canvas = page.canvas
                
                // Header du PDF
                canvas.drawText("$hotspotName — Tickets Wi-Fi", 20f, 30f, titlePaint)
                // textSize and typeface are reset on every page because the ticket loop below
                // changes the size to 8 and makes this paint bold.
                paint.textSize = 9f
                paint.typeface = Typeface.DEFAULT
                // The page count and total come from the chunk list and the full voucher list.
                canvas.drawText("Page ${pageIndex + 1}/${chunks.size} • Total: ${vouchers.size} tickets • Vendeur Exemple (+000 00 00 00 00)", 20f, 46f, paint)
                
                // Fixed sizes fill A4: 4 × 132.75 + 3 × 8 + 20 = 575 pt wide, and 5 × 146 + 4 × 8
                // + 60 = 822 pt tall, leaving 20 pt on the right and bottom.
                val ticketW = 132.75f
                val ticketH = 146f
                val xSpacing = 8f
                val ySpacing = 8f
                val marginX = 20f
                val marginY = 60f
                
                val cols = 4
                
                for ((index, v) in pageVouchers.withIndex()) {
                    val col = index % cols
                    val row = index / cols
                    
                    val tx = marginX + col * (ticketW + xSpacing)
                    val ty = marginY + row * (ticketH + ySpacing)
                    
                    // Dessine carte avec bordures
                    canvas.drawRoundRect(tx, ty, tx + ticketW, ty + ticketH, 6f, 6f, bgPaint)
                    // The border is stroked after the fill so the background does not cover it.
                    canvas.drawRoundRect(tx, ty, tx + ticketW, ty + ticketH, 6f, 6f, borderPaint)
                    
                    // Contenu ticket
                    var lineY = ty + 16f
                    
                    paint.textSize = 8f
                    paint.typeface = Typeface.DEFAULT_BOLD
                    // Long names are cut to 18 characters to stay inside the card.
                    canvas.drawText(hotspotName.take(18), tx + 8f, lineY, paint)
                    
                    lineY += 16f
                    // Only "vc" mode shows a single code; any other mode prints username and
                    // password, pushing later lines down by 13 pt.
                    if (v.usermode == "vc") {
                        canvas.drawText("CODE: ", tx + 8f, lineY, paint)
                        canvas.drawText(v.username, tx + 40f, lineY, codePaint)
                    } else {
                        canvas.drawText("U: ${v.username}", tx + 8f, lineY, codePaint)
                        lineY += 13f
                        canvas.drawText("P: ${v.password}", tx + 8f, lineY, codePaint)
                    }
                    
                    lineY += 15f
                    canvas.drawText("Profil: ${v.profile.take(15)}", tx + 8f, lineY, paint)
                    
                    lineY += 14f
                    // A part is added only if non-blank, with a separator when both exist:
                    // validity "30d" and an empty limit give "Val: 30d". If both are blank, no
                    // line is drawn.
                    val validityLine = buildString {
                        if (!v.validity.isNullOrBlank()) append("Val: ${v.validity}")
                        if (!v.timeLimit.isNullOrBlank()) {
                            if (isNotEmpty()) append(" • ")
                            append("Lim: ${v.timeLimit}")
                        }
                    }
                    if (validityLine.isNotBlank()) {
                        canvas.drawText(validityLine, tx + 8f, lineY, paint)
                    }
                    
                    // Prix en bas
                    val priceStr = "${v.price} CFA"
                    // Right-aligned: x = card right − text width − 8 pt, with the baseline 8 pt
                    // above the card bottom.
                    val pW = pricePaint.measureText(priceStr)
                    canvas.drawText(priceStr, tx + ticketW - pW - 8f, ty + ticketH - 8f, pricePaint)
                }
                
                pdfDocument.finishPage(page)
            }
            
            // Sauvegarde fichier
            pdfFile.outputStream().use {
                pdfDocument.writeTo(it)
            }
            } finally {
                // close() runs whether drawing and writing succeed or fail.
                pdfDocument.close()
            }
            
            // Partage via FileProvider
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                pdfFile
            )
            
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Tickets Wi-Fi PDF - $hotspotName")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            context.startActivity(Intent.createChooser(intent, "Partager le fichier PDF des tickets"))
            return uri
            
        } catch (e: Exception) {
            Toast.makeText(context, "Erreur export PDF: ${e.message}", Toast.LENGTH_LONG).show()
            return null
        }
    }

    /**
     * Exporte et partage les vouchers au format CSV.
     */
    fun exportAndShareCsv(
        context: Context,
        vouchers: List<VoucherTemplates.VoucherItem>,
        hotspotName: String = "SAMPLE NET+"
    ): Uri? {
        try {
            // Built in memory, then written once.
            val sb = StringBuilder()
            // BOM UTF-8 pour Excel
            sb.append("\uFEFF")
            // Header
            sb.append("N°;Nom d'utilisateur;Mot de passe;Mode;Profil;Prix (CFA);Validite;Limite Temps;Limite Donnees;Commentaire\n")
            
            for (v in vouchers) {
                // num is numeric and never needs quoting; every text field goes through escapeCsv.
                val line = listOf(
                    v.num.toString(),
                    escapeCsv(v.username),
                    escapeCsv(v.password),
                    escapeCsv(v.usermode),
                    escapeCsv(v.profile),
                    escapeCsv(v.price),
                    escapeCsv(v.validity),
                    escapeCsv(v.timeLimit),
                    escapeCsv(v.dataLimit),
                    escapeCsv(v.comment)
                ).joinToString(";")
                sb.append(line).append("\n")
            }
            
            // A timestamped name in the cache directory, which the FileProvider paths must cover.
            val csvFile = File(context.cacheDir, "tickets_sample_${System.currentTimeMillis()}.csv")
            csvFile.writeText(sb.toString(), Charsets.UTF_8)
            
            // Partage via FileProvider
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                csvFile
            )
            
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Export Tickets CSV - $hotspotName")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            context.startActivity(Intent.createChooser(intent, "Exporter et partager les tickets CSV"))
            return uri
            
        } catch (e: Exception) {
            Toast.makeText(context, "Erreur export CSV: ${e.message}", Toast.LENGTH_LONG).show()
            return null
        }
    }

    /**
     * Quotes a field only if it contains a semicolon, a double quote or a newline, doubling inner
     * quotes: a"b;c becomes "a""b;c". Anything else is returned unchanged.
     */
    private fun escapeCsv(str: String): String {
        if (str.contains(";") || str.contains("\"") || str.contains("\n")) {
            return "\"${str.replace("\"", "\"\"")}\""
        }
        return str
    }
}

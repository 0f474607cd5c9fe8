/*
 * Turns already-loaded sale records into a shareable revenue report, either as semicolon-separated
 * CSV text or as a paginated A4 PDF. `select` narrows the records by period and profile before
 * they reach `csv` or `pdf`. `write` picks the format on the IO dispatcher and `export` then hands
 * the file to a share chooser on the main thread. The PDF path draws each page through
 * `pdfHeader`, `pdfRect`, `pdfText` and `pdfFooter`, and one `Paint` is reconfigured by every
 * `pdfText` call. Rows are consumed by a cursor that carries over from page to page.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.R
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.RouterOsDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.text.Charsets

/**
 * Rapport de recettes partageable, en PDF (présentation, bandeau sombre, tableau aligné) ou CSV
 * (tableur). Tout est généré localement à partir des ventes déjà chargées, sans appel réseau
 * supplémentaire.
 */
object SalesReportExport {

    /**
     * Opaque ARGB colours used only by the PDF drawing code.
     */
    private const val NAVY = 0xFF0A1A4F.toInt()
    private const val BLUE = 0xFF0052D4.toInt()
    private const val SKY = 0xFF2F7BFF.toInt()
    private const val INK = 0xFF0F1B2D.toInt()
    private const val MUTED = 0xFF5A6B82.toInt()
    private const val LINE = 0xFFE3E9F2.toInt()
    private const val ZEBRA = 0xFFF4F7FC.toInt()
    private const val GREEN = 0xFF00873A.toInt()

    // Couleurs des tuiles de synthèse et des barres de répartition.
    private val PALETTE = intArrayOf(
        0xFF0052D4.toInt(), 0xFFB86E00.toInt(), 0xFF7B3FE4.toInt(),
        0xFF00873A.toInt(), 0xFF0E7490.toInt(), 0xFFB42318.toInt(),
    )

    /** Montant à la française, décimales seulement si signifiantes. */
    fun amount(value: Double): String {
        // A new formatter is built on each call, so callers never share one instance; for example
        // 12.5 gives "12,5" and 3.0 gives "3".
        val format = NumberFormat.getNumberInstance(Locale.FRANCE)
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 2
        return format.format(value)
    }

    /** Sous-ensemble des ventes selon la période et le forfait actifs. */
    fun select(
        rows: List<MikhmonScripts.SaleRecord>,
        period: String,
        month: String,
        profile: String,
        today: String,
    ): List<MikhmonScripts.SaleRecord> = rows.filter { r ->
        (profile.isBlank() || r.profile == profile || r.profile == "$profile (profil actuel)") &&
            when (period) {
                "day" -> RouterOsDateTime.sameDay(r.date, today)
                "week" -> {
                    // Dates are compared as normalized strings, which only orders correctly
                    // because both sides share one fixed-width year-month-day form. If today
                    // cannot be normalized, the upper bound falls back to d itself and always
                    // passes. The window keeps today and the six previous days: if today is the
                    // 10th, the bound is the 3rd, so the 4th through the 10th match.
                    val d = RouterOsDateTime.normalizeDate(r.date)
                    d != null && d <= (RouterOsDateTime.normalizeDate(today) ?: d) &&
                        d > minusDays(today, 7)
                }
                "month" -> month.isNotBlank() &&
                    RouterOsDateTime.normalizeDate(r.date)?.take(7) == month
                else -> true
            }
    }

    /**
     * Returns the normalized date n days earlier. If today does not normalize, the `!!` throws
     * inside `runCatching` and "0000-00-00" is returned, which sorts below any real date, so the
     * week filter's lower bound then admits every row.
     */
    private fun minusDays(today: String, n: Int): String = runCatching {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        // Parsing and formatting in UTC keeps a fixed 86 400 000 ms per day aligned with calendar
        // days, since UTC has no daylight-saving change.
        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
        format.format(format.parse(RouterOsDateTime.normalizeDate(today)!!)!!.let { java.util.Date(it.time - n * 86_400_000L) })
    }.getOrDefault("0000-00-00")

    /** Échappe une cellule pour un tableur : neutralise une formule injectée et double les guillemets. */
    fun cell(value: String): String {
        // A cell whose first non-blank character is =, +, - or @, or which starts with a tab or
        // carriage return, gets a leading apostrophe so spreadsheets read it as text. Quotes are
        // then doubled, so =SUM(A1) becomes "'=SUM(A1)" and a"b becomes "a""b".
        val safe = if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@') ||
            value.startsWith('\t') || value.startsWith('\r')
        ) "'$value" else value
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    /** En-tête de synthèse (si [title] est renseigné) suivi du tableau détaillé, format français. */
    fun csv(
        rows: List<MikhmonScripts.SaleRecord>,
        currency: String,
        title: String = "",
        router: String = "",
    ): String {
        // Summary lines appear only when a title is given. The trailing empty row joins to an
        // empty line, which separates the summary from the table.
        val summary = if (title.isBlank()) emptyList() else listOf(
            listOf("ORBITA NET+ · Rapport de recettes"),
            listOf(router, title),
            listOf("Total", amount(rows.sumOf { it.price }), currency, "${rows.size} ventes"),
            emptyList(),
        )
        val header = listOf("Date", "Heure", "Utilisateur", "Profil", "Montant", "Devise",
            "Point de vente", "Commentaire")
        // Prices use a fixed two decimals with a French decimal comma and no grouping, so 1500.0
        // becomes "1500,00". The header total uses `amount` instead, which groups digits.
        val table = rows.map { r ->
            listOf(RouterOsDateTime.normalizeDate(r.date) ?: r.date, r.time, r.user, r.profile,
                String.format(Locale.FRANCE, "%.2f", r.price), currency, pointOf(r), r.comment)
        }
        // The UTF-8 byte-order mark lets spreadsheet apps detect the encoding. Semicolons separate
        // cells because the French number format uses the comma as its decimal sign, and rows end
        // with CRLF.
        return "\uFEFF" + (summary + listOf(header) + table).joinToString("\r\n") { row ->
            row.joinToString(";") { cell(it) }
        }
    }

    /**
     * Yields an empty string when the comment carries no parsable sales-point tag.
     */
    private fun pointOf(r: MikhmonScripts.SaleRecord): String =
        SalesPointTag.parse(r.comment)?.name.orEmpty()

    /** Écrit le fichier dans [dir] et renvoie le chemin. */
    suspend fun write(
        context: Context, dir: File, rows: List<MikhmonScripts.SaleRecord>, currency: String,
        title: String, router: String, status: String, format: String,
    ): File = withContext(Dispatchers.IO) {
        // Any other format fails with IllegalArgumentException before the directory or file is
        // touched.
        require(format in listOf("pdf", "csv"))
        dir.mkdirs()
        // The name has one-second resolution, so two writes into the same directory within one
        // second target the same file, and the later one replaces the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(java.util.Date())
        val file = File(dir, "rapport-orbita-$stamp.$format")
        if (format == "csv") {
            file.writeText(csv(rows, currency, title, router), Charsets.UTF_8)
        } else {
            pdf(context, file, rows, currency, title, router, status)
        }
        file
    }

    /** Écrit le fichier dans le répertoire cache de l'app et propose de le partager. */
    suspend fun export(
        context: Context, rows: List<MikhmonScripts.SaleRecord>, currency: String,
        title: String, router: String, status: String, format: String,
    ) {
        // The file is written on the IO dispatcher, and the code then switches to Main to build
        // and launch the intent.
        val file = write(context, context.cacheDir, rows, currency, title, router, status, format)
        withContext(Dispatchers.Main) {
            // `getUriForFile` throws IllegalArgumentException unless a provider with this
            // authority exposes a path covering the cache directory.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = if (format == "pdf") "application/pdf" else "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI without storage
                // access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(share, "Partager le rapport"))
        }
    }

    // ── Mise en page PDF, A4 ──

    fun pdf(
        context: Context, out: File, rows: List<MikhmonScripts.SaleRecord>, currency: String,
        title: String, router: String, status: String,
    ) {
        // Draws every page onto one `PdfDocument` and writes it to `out`. The `next` cursor
        // advances through `rows` across pages, so the per-page capacities must match the
        // `pageCount` formula.
        val doc = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val regular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // A4 in PostScript points, with a 36-point margin on every side.
        val W = 595; val H = 842; val M = 36f
        // If the logo fails to decode, it stays null and the header simply skips the image.
        val logo = runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.kawar_icon_logo)
        }.getOrNull()
        val total = rows.sumOf { it.price }
        val created = SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRANCE).format(java.util.Date())
        // Pagination : 16 lignes sous la synthèse en première page, 33 sur les suivantes.
        val firstPageRows = 16
        // Rows beyond the first 16 are rounded up into pages of 33. With 0 or 16 rows this gives 1
        // page, 17 rows give 2 pages, 49 rows fill 2 pages exactly, and 50 rows need 3 pages.
        val pageCount = 1 + ((rows.size - firstPageRows).coerceAtLeast(0) + 32) / 33
        var next = 0
        for (number in 1..pageCount) {
            val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, number).create())
            val c = page.canvas
            val compact = number > 1
            val headH = pdfHeader(W.toFloat(), logo, M, bold, total, currency, router, title,
                created, regular, paint, c, compact)
            // Page content starts 22 points below the header band, which is 132 points tall on
            // page 1 and 64 on later pages.
            var y = headH + 22f

            if (number == 1) {
                // → Synthèse visuelle : chiffres clés + répartition par forfait.
                val byProfile = rows.groupBy { it.profile.ifBlank { "—" } }
                    .mapValues { (_, list) -> list.sumOf { it.price } }
                    .entries.sortedByDescending { it.value }
                val cards = listOf(
                    "Ventes" to rows.size.toString(),
                    "Ticket moyen" to if (rows.isEmpty()) "—" else "${amount(total / rows.size)} $currency",
                    "Meilleur forfait" to (byProfile.firstOrNull()?.key ?: "—"),
                    "Points de vente" to rows.map { pointOf(it) }.filter { it.isNotBlank() }
                        .distinct().size.toString(),
                )
                // Four tiles with three 10-point gaps share the 523-point content width, so each
                // tile is 123.25 points wide.
                val tileW = (W - 2 * M - 3 * 10f) / 4f
                cards.forEachIndexed { i, (label, value) ->
                    val x = M + i * (tileW + 10f)
                    pdfRect(c, x, y, x + tileW, y + 56f, ZEBRA, 10f)
                    // A 3-point accent stripe on the tile's left edge, coloured by tile index.
                    pdfRect(c, x, y + 8f, x + 3f, y + 48f, PALETTE[i])
                    pdfText(regular, W.toFloat(), M, paint, c, label.uppercase(), x + 12f, y + 21f,
                        7.5f, MUTED, bold, tileW - 16f)
                    pdfText(regular, W.toFloat(), M, paint, c, value, x + 12f, y + 42f,
                        13f, INK, bold, tileW - 16f)
                }
                y += 78f
                pdfText(regular, W.toFloat(), M, paint, c, "Répartition par forfait", M, y,
                    12f, INK, bold); y += 14f
                // At most six profiles are drawn. When the total is zero, every ratio is 0, so
                // only the grey track shows.
                byProfile.take(6).forEachIndexed { i, (profile, sum) ->
                    val ratio = if (total > 0) (sum / total).toFloat() else 0f
                    pdfText(regular, W.toFloat(), M, paint, c, profile, M, y + 10f, 9f, INK,
                        bold, 110f)
                    val barX = M + 120f
                    // The bar spans the content width minus 120 points for the name and 120 for
                    // the amount label, which is 283 points.
                    val barW = W - 2 * M - 120f - 120f
                    pdfRect(c, barX, y + 3f, barX + barW, y + 11f, LINE, 4f)
                    pdfRect(c, barX, y + 3f, barX + barW * ratio, y + 11f,
                        PALETTE[i % PALETTE.size], 4f)
                    // The percentage is truncated rather than rounded, so a share of 0.999 prints
                    // as 99 %.
                    pdfText(regular, W.toFloat(), M, paint, c,
                        "${amount(sum)} $currency · ${(ratio * 100).toInt()} %",
                        W - M, y + 10f, 9f, INK, alignRight = true)
                    y += 17f
                }
                y += 10f
                // A non-blank status replaces the default disclaimer line.
                val note = status.ifBlank {
                    "Montants des tickets activés sur le MikroTik. Pas une preuve d'encaissement."
                }
                pdfText(regular, W.toFloat(), M, paint, c, note, M, y, 8f, MUTED)
                y += 18f
            }

            // → Tableau des ventes : en-tête coloré, lignes zébrées.
            pdfRect(c, M, y, W - M, y + 22f, NAVY, 6f)
            // X positions of the four left-aligned columns; the amount column is right-aligned 10
            // points inside the right margin.
            val cols = floatArrayOf(M + 10f, M + 120f, M + 250f, M + 360f)
            listOf("DATE / HEURE", "CODE", "FORFAIT", "POINT DE VENTE").forEachIndexed { i, label ->
                pdfText(regular, W.toFloat(), M, paint, c, label, cols[i], y + 14.5f,
                    7.5f, 0xFFFFFFFF.toInt(), bold)
            }
            pdfText(regular, W.toFloat(), M, paint, c, "MONTANT", W - M - 10f, y + 14.5f,
                7.5f, 0xFFFFFFFF.toInt(), bold, alignRight = true)
            y += 22f
            val pageCapacity = if (number == 1) firstPageRows else 33
            for (offset in 0 until pageCapacity) {
                if (next >= rows.size) break
                val r = rows[next]
                // Striping is keyed on the row's global index, so the alternation continues
                // unbroken across page breaks.
                if (next % 2 == 1) pdfRect(c, M, y, W - M, y + 19f, ZEBRA)
                val date = RouterOsDateTime.normalizeDate(r.date) ?: r.date
                // Only the first five characters of the time are kept, which is hours and minutes
                // when the time is given as hh:mm:ss.
                pdfText(regular, W.toFloat(), M, paint, c, "$date ${r.time.take(5)}",
                    cols[0], y + 13f, 8.5f, INK, maxWidth = 105f)
                pdfText(regular, W.toFloat(), M, paint, c, r.user, cols[1], y + 13f, 8.5f, INK,
                    bold, 125f)
                pdfText(regular, W.toFloat(), M, paint, c, r.profile, cols[2], y + 13f, 8.5f,
                    INK, maxWidth = 105f)
                pdfText(regular, W.toFloat(), M, paint, c, pointOf(r).ifBlank { "—" }, cols[3],
                    y + 13f, 8.5f, MUTED, maxWidth = 95f)
                pdfText(regular, W.toFloat(), M, paint, c, "${amount(r.price)} $currency",
                    W - M - 10f, y + 13f, 8.5f, GREEN, bold, alignRight = true)
                y += 19f; next++
            }
            // With no rows, this message appears on the single page, and the total row below still
            // draws because `next` (0) is not below the row count.
            if (rows.isEmpty()) {
                pdfText(regular, W.toFloat(), M, paint, c, "Aucune vente pour cette sélection.",
                    M + 10f, y + 16f, 9f, MUTED); y += 24f
            }
            // The total row appears only on the page where the cursor runs out of rows, which
            // under the page formula is the last page.
            if (next >= rows.size) {
                pdfRect(c, M, y + 6f, W - M, y + 32f, 0xFFE2F6EB.toInt(), 6f)
                pdfText(regular, W.toFloat(), M, paint, c, "TOTAL", cols[0], y + 23f,
                    9f, INK, bold)
                pdfText(regular, W.toFloat(), M, paint, c, "${amount(total)} $currency",
                    W - M - 10f, y + 23f, 11f, GREEN, bold, alignRight = true)
            }
            pdfFooter(M, H.toFloat(), W.toFloat(), created, bold, regular, paint, c, number, pageCount)
            doc.finishPage(page)
        }
        // `use` closes the stream and `finally` closes the document even when writing throws.
        try {
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }

    /**
     * Mutates the shared `paint`'s size, colour and typeface on every call, so each draw must set
     * all three. Line breaks and tabs become spaces, and text wider than `maxWidth` is cut so that
     * the kept prefix plus "…" fits. With `alignRight`, `x` is the right edge and the trimmed text
     * is shifted left by its own width.
     */
    private fun pdfText(
        regular: Typeface, pageW: Float, margin: Float, paint: Paint, c: Canvas, s: String, x: Float,
        y: Float, size: Float, color: Int, font: Typeface? = null, maxWidth: Float = pageW - 2 * margin,
        alignRight: Boolean = false,
    ) {
        paint.textSize = size; paint.color = color; paint.typeface = font ?: regular
        var text = s.replace(Regex("[\\r\\n\\t]"), " ")
        if (paint.measureText(text) > maxWidth) {
            val count = paint.breakText(text, true, maxWidth - paint.measureText("…"), null)
            text = text.take(count) + "…"
        }
        c.drawText(text, if (alignRight) x - paint.measureText(text) else x, y, paint)
    }

    /**
     * Uses its own `Paint`, so filling shapes never disturbs the text paint's state. A positive
     * `round` gives corners of that radius.
     */
    private fun pdfRect(c: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int, round: Float = 0f) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        if (round > 0f) c.drawRoundRect(RectF(l, t, r, b), round, round, paint)
        else c.drawRect(l, t, r, b, paint)
    }

    private fun pdfHeader(
        W: Float, logo: Bitmap?, M: Float, bold: Typeface, total: Double, currency: String,
        router: String, title: String, created: String, regular: Typeface, paint: Paint,
        c: Canvas, compact: Boolean,
    ): Float {
        // The header band is a diagonal gradient from the top-left to the bottom-right through
        // three colours. CLAMP keeps the end colours outside that span.
        val headH = if (compact) 64f else 132f
        c.drawRect(0f, 0f, W, headH,
            Paint().apply {
                shader = LinearGradient(0f, 0f, W, headH, intArrayOf(NAVY, BLUE, SKY), null,
                    Shader.TileMode.CLAMP)
            })
        if (logo != null) {
            // The logo is scaled into a 32-point square, placed higher in the compact header.
            c.drawBitmap(logo, null, RectF(M, if (compact) 16f else 26f, M + 32f,
                if (compact) 48f else 58f), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        // Text is offset 42 points right of the margin to clear the logo box, and it keeps this
        // offset even when there is no logo.
        val tx = M + 42f
        pdfText(regular, W, M, paint, c, "ORBITA NET+", tx, if (compact) 30f else 40f, 11f,
            0xDCFFFFFF.toInt(), bold)
        pdfText(regular, W, M, paint, c, "Rapport de recettes", tx, if (compact) 46f else 58f,
            if (compact) 13f else 15f, 0xFFFFFFFF.toInt(), bold)
        // The large total, the router and title line, and the creation stamp appear only in the
        // full first-page header.
        if (!compact) {
            pdfText(regular, W, M, paint, c, "${amount(total)} $currency", M, 100f, 26f,
                0xFFFFFFFF.toInt(), bold)
            pdfText(regular, W, M, paint, c, "$router  ·  $title", M, 120f, 10f, 0xE1FFFFFF.toInt())
            pdfText(regular, W, M, paint, c, "Édité le $created", W - M, 40f, 9f,
                0xD2FFFFFF.toInt(), alignRight = true)
        }
        return headH
    }

    private fun pdfFooter(
        M: Float, H: Float, W: Float, created: String, bold: Typeface, regular: Typeface,
        paint: Paint, c: Canvas, number: Int, pageCount: Int,
    ) {
        // A half-point-tall rule drawn 40 points above the bottom edge.
        pdfRect(c, M, H - 40f, W - M, H - 39.5f, LINE)
        // The footer text is capped at 400 points so it stays clear of the right-aligned page
        // number.
        pdfText(regular, W, M, paint, c, "ORBITA NET+ · rapport généré depuis l'application · $created",
            M, H - 24f, 8f, MUTED, maxWidth = 400f)
        pdfText(regular, W, M, paint, c, "Page $number / $pageCount", W - M, H - 24f, 8f,
            MUTED, bold, alignRight = true)
    }
}

package com.example.mikhmon

import com.example.templates.TicketDurations
import com.example.templates.TicketQr
import com.example.templates.TicketVisualDesign
import com.example.templates.VoucherPaper
import java.net.URLEncoder

/**
 * Tickets imprimables : un ticket par utilisateur hotspot, et le rendu HTML des modèles
 * (variables `$nom` ou `<?= $nom ?>`, blocs `<!--kw:vc-->` / `<!--kw:up-->` selon le type).
 */
object VoucherTemplates {

    /** Un ticket : [usermode] vaut « vc » (code seul) ou « up » (utilisateur + mot de passe). */
    data class VoucherItem(
        val num: Int,
        val username: String,
        val password: String,
        val usermode: String,
        val profile: String,
        val price: String,
        val validity: String,
        val timeLimit: String = "",
        val dataLimit: String = "",
        val comment: String = "",
        val currency: String = "",
        val pointName: String = "",
        val pointLocation: String = ""
    )

    private val VARIABLES = setOf(
        "hotspotname", "username", "password", "profile", "num", "validity", "timelimit", "datalimit",
        "pointname", "pointlocation", "dnsname", "price", "currency", "qrcode", "qrlogin", "durtag",
        "datatag", "validtag", "pointtag", "code", "duration"
    )
    private val token = Regex("<\\?=\\s*\\$(\\w+)\\s*\\?>|\\$(\\w+)")

    /** Durée de connexion lisible (« 2 heures »), « Illimité » quand il n'y en a pas. */
    fun displayTimeLimit(timeLimit: String): String = TicketDurations.human(timeLimit, "fr") ?: timeLimit

    /** Échappe le texte pour le HTML. */
    fun escapeHtml(value: String): String = buildString {
        value.forEach { c ->
            append(
                when (c) {
                    '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; '\'' -> "&#39;"
                    else -> c
                }
            )
        }
    }

    /** Message d'erreur du modèle, ou null s'il est utilisable. Aucun PHP n'est exécuté. */
    fun templateError(content: String): String? {
        if (content.isBlank()) return "Le modèle de ticket est vide."
        Regex("<\\?(?!=)").find(content)?.let { return "Code PHP non pris en charge : seules les variables <?= \$nom ?> sont acceptées." }
        Regex("<\\?=(.*?)\\?>", RegexOption.DOT_MATCHES_ALL).findAll(content).forEach { block ->
            val name = Regex("^\\s*\\$(\\w+)\\s*$").find(block.groupValues[1])?.groupValues?.get(1)
            if (name == null || name !in VARIABLES) return "Variable inconnue dans le modèle : ${block.value.take(40)}"
        }
        return null
    }

    /** Le modèle rempli pour un ticket en un seul passage ; les valeurs sont échappées. */
    fun renderVoucher(template: String, item: VoucherItem, hotspotName: String?, dnsName: String?): String {
        val dns = dnsName.orEmpty()
        // A code-only ticket keeps the vc block, a user/password ticket the up block.
        val dropped = if (item.usermode == "vc") "up" else "vc"
        val kept = template.replace(Regex("<!--kw:$dropped-->.*?<!--/kw:$dropped-->", RegexOption.DOT_MATCHES_ALL), "")
        fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
        fun qr(content: String) = if (content.isBlank()) "" else TicketQr.image(content)
        fun tag(v: String) = if (v.isBlank()) "" else escapeHtml(v)
        val duration = if (item.timeLimit.isBlank()) "" else displayTimeLimit(item.timeLimit)
        val data = dataLimit(item.dataLimit)
        val point = listOf(item.pointName, item.pointLocation).filter { it.isNotBlank() }.joinToString(" · ")
        return token.replace(kept) { m ->
            val value = when (m.groupValues[1].ifEmpty { m.groupValues[2] }) {
                "hotspotname" -> escapeHtml(hotspotName.orEmpty())
                "username", "code" -> escapeHtml(item.username)
                "password" -> escapeHtml(item.password)
                "profile" -> escapeHtml(item.profile)
                "num" -> item.num.toString()
                "validity" -> escapeHtml(item.validity)
                "timelimit", "duration" -> escapeHtml(displayTimeLimit(item.timeLimit))
                "datalimit" -> escapeHtml(data.ifBlank { "Illimité" })
                "pointname" -> escapeHtml(item.pointName)
                "pointlocation" -> escapeHtml(item.pointLocation)
                "dnsname" -> escapeHtml(dns)
                "price" -> escapeHtml(item.price)
                "currency" -> escapeHtml(item.currency)
                "qrcode" -> qr(item.username)
                // Scanning opens the hotspot login with the ticket's credentials filled in.
                "qrlogin" -> qr(if (dns.isBlank()) item.username else "http://$dns/login?username=${enc(item.username)}&password=${enc(item.password)}")
                "durtag" -> tag(duration)
                "datatag" -> tag(data)
                "validtag" -> tag(item.validity)
                "pointtag" -> tag(point)
                else -> null
            }
            value ?: m.value
        }
    }

    /**
     * Page HTML imprimable : chaque ticket rendu, en feuilles de grille quand le modèle en porte
     * une (`data-grid`), sinon à la suite.
     */
    fun printableTemplateHtml(
        html: String,
        items: List<VoucherItem>,
        currency: String,
        org: String = "",
        paper: VoucherPaper = VoucherPaper.A4,
        dnsName: String? = null
    ): String {
        val tickets = items.map { renderVoucher(html, it.copy(currency = currency), org, dnsName) }
        val grid = TicketVisualDesign.gridOf(html)
        val body = if (grid == null) tickets.joinToString("\n") else
            tickets.chunked(grid.first * grid.second).joinToString("\n") { page ->
                "<div class=\"sheet\">" + page.joinToString("") { "<div class=\"cell\">$it</div>" } + "</div>"
            }
        val gridCss = grid?.let { (cols, rows) ->
            ".sheet { width:200mm; height:287mm; display:grid; grid-template-columns:repeat($cols, 1fr); " +
                "grid-template-rows:repeat($rows, 1fr); break-after:page; } .cell { overflow:hidden; }"
        }.orEmpty()
        val margin = if (paper.thermal) 0 else 5
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=820\">" +
            "<style>@page { size:${paper.widthMm}mm ${paper.heightMm}mm; margin:${margin}mm; } body { margin:0; } $gridCss</style>" +
            "</head><body>$body</body></html>"
    }

    /** limit-bytes-total (octets) en Mo ou Go ; vide quand il n'y a pas de limite. */
    private fun dataLimit(raw: String): String {
        val bytes = raw.trim().toLongOrNull() ?: return raw.trim()
        if (bytes <= 0) return ""
        return if (bytes % (1L shl 30) == 0L) "${bytes shr 30} Go" else "${bytes / 1048576L} Mo"
    }
}

/*
 * Describes the look of a hotspot voucher as an immutable set of options and renders it as an HTML
 * ticket template that carries MikroTik-style $variables. html() first checks valid() and
 * serialises the options to JSON. It Base64-encodes that JSON into a leading
 * <!--kawar-visual:...--> comment. When grid names an entry of GRIDS, it hands off to one of three
 * grid renderers; otherwise it builds a free-width ticket from layout. In the companion, parse()
 * reads that comment back into a design and gridOf() reads the data-grid attribute that the grid
 * renderers write, so a saved template can be reopened for editing. premium() and presets supply
 * ready-made designs, and contrast() picks a readable text colour over the accent.
 */
package com.example.templates

import com.example.mikhmon.VoucherTemplates
import org.json.JSONObject
import java.util.Base64
import java.util.Locale

/**
 * Personnalisation graphique du modèle de billet.
 * La configuration exacte est conservée dans un commentaire HTML invisible pour pouvoir
 * être relue par [parse].
 */
data class TicketVisualDesign(
    val accent: String = "#0052D4",
    val secondary: String = "#00A3FF",
    val background: String = "#FFFFFF",
    val ink: String = "#172033",
    val radius: Int = 10,
    val paper: VoucherPaper = VoucherPaper.A4,
    val codeSize: Int = 20,
    val textSize: Int = 9,
    val widthMm: Int = 60,
    val paddingMm: Int = 3,
    val alignment: String = "left",
    val borderStyle: String = "solid",
    val font: String = "sans-serif",
    val gradient: Boolean = true,
    val showPassword: Boolean = true,
    val showPrice: Boolean = true,
    val showProfile: Boolean = true,
    val showValidity: Boolean = true,
    val showDuration: Boolean = true,
    val showData: Boolean = false,
    val showPoint: Boolean = true,
    val showPortal: Boolean = true,
    val codeLabel: String = "Code Wi-Fi",
    val footer: String = "Merci pour votre confiance.",
    val layout: String = "classic",
    val showQr: Boolean = false,
    val qrSizeMm: Int = 14,
    val codeFont: String = "monospace",
    val titleSize: Int = 12,
    val grid: String = "free",
    // === Options supplémentaires — écrites dans le commentaire invisible seulement quand
    // elles diffèrent de leur défaut neutre. ===
    val cutMarks: Boolean = false,      // trait pointillé pour les coupons hotspot
    val showSerial: Boolean = false,    // n° de voucher
    val priceBadge: Boolean = false,    // prix en pastille
    val securityPattern: Boolean = false, // trame de sécurité en filigrane
    val watermark: String = "",         // filigrane de marque (diagonal)
    val instructions: String = "",      // ligne d'instructions
    val supportLine: String = "",       // téléphone / aide
    val codeSpacing: Int = 0,           // espacement des lettres du code (px)
    // === Localisation (libellés traduits + rendu RTL), défaut « fr ». ===
    val lang: String = "fr",            // code de langue des libellés
    // ===== Options des formats « portail » et « premium ». =====
    // QR alimenté par $qrlogin au lieu de $qrcode.
    val qrLogin: Boolean = false,
    val phone: String = "",
    val showWifi: Boolean = true
) {
    // Custom getter, so TicketLabels.of(lang) runs again on every access; a design copied with a
    // different lang picks up the new labels without any other change.
    private val l: TicketLabels get() = TicketLabels.of(lang)
    /** Token QR inséré dans le modèle : la variante « scan = connexion » ou le QR simple. */
    private val qrVar: String get() = if (qrLogin) "\$qrlogin" else "\$qrcode"
    /** Attribut de sens (RTL pour l'arabe), vide pour les autres langues. */
    private val dirAttr: String get() = if (lang == "ar") " dir=\"rtl\"" else ""

    // Libellé du bloc code : le défaut français (« Code Wi-Fi ») suit la langue ;
    // tout libellé personnalisé par l'utilisateur est conservé tel quel.
    private val codeText: String
        get() = if (codeLabel == "Code Wi-Fi") l.code else codeLabel
    // Pied par défaut → libellé de remerciement traduit ;
    // un pied personnalisé par l'utilisateur est conservé.
    private val footerText: String
        get() = if (footer == "Merci pour votre confiance.") l.thanks else footer

    /** Fond réel de la carte, avec la trame de sécurité éventuelle. */
    private val backgroundCss: String get() =
        if (securityPattern) {
            "repeating-linear-gradient(45deg,${accent}0F 0 1px,transparent 1px 3mm),repeating-linear-gradient(-45deg,${accent}0F 0 1px,transparent 1px 3mm),$background"
        } else background

    /** Filigrane diagonal ; le texte est échappé pour ne pas être pris pour une variable MikroTik. */
    private fun decoration(content: String): String =
        if (watermark.isBlank()) content else content +
            "<div aria-hidden=\"true\" style=\"position:absolute;inset:0;display:flex;align-items:center;" +
            "justify-content:center;pointer-events:none;transform:rotate(-24deg);font:900 " +
            "${(codeSize + 4).coerceAtMost(28)}pt $font;color:$accent;opacity:.08;white-space:nowrap;" +
            "overflow:hidden\">${lit(watermark)}</div>"

    /** Texte libre échappé pour le HTML et neutralisé pour les variables MikroTik ($, {, }, ?). */
    private fun lit(v: String): String = VoucherTemplates.escapeHtml(v)
        .replace("$", "&#36;")
        .replace("{", "&#123;")
        .replace("}", "&#125;")
        .replace("?", "&#63;")

    // Builds the saved-config comment first and then the markup, so every rendering path starts
    // with the same blob that parse() can read. The order of steps matters: when gridSize is
    // non-null the method returns from inside the let block, and none of the free-layout blocks
    // below are built.
    fun html(): String {
        // Rejects any design outside the ranges in valid() by throwing IllegalArgumentException,
        // so no template is ever produced from options that parse() would later refuse.
        require(valid()) { "Couleurs attendues au format #RRGGBB." }
        // The keys from accent to titleSize are written on every call. parse() reads accent,
        // secondary, background, ink, radius and paper with getString/getInt, so a blob without
        // any of these six fails to parse. The other keys fall back to their defaults.
        val config = JSONObject()
            .put("accent", accent).put("secondary", secondary).put("background", background)
            .put("ink", ink).put("radius", radius).put("paper", paper.name)
            .put("codeSize", codeSize).put("textSize", textSize).put("widthMm", widthMm)
            .put("paddingMm", paddingMm).put("alignment", alignment).put("borderStyle", borderStyle)
            .put("font", font).put("gradient", gradient).put("showPassword", showPassword)
            .put("showPrice", showPrice).put("showProfile", showProfile)
            .put("showValidity", showValidity).put("showDuration", showDuration)
            .put("showData", showData).put("showPoint", showPoint).put("showPortal", showPortal)
            .put("codeLabel", codeLabel).put("footer", footer)
            .put("layout", layout).put("showQr", showQr).put("qrSizeMm", qrSizeMm)
            .put("codeFont", codeFont).put("titleSize", titleSize)
        // Seules les valeurs non neutres sont écrites, pour garder un commentaire minimal ;
        // parse() relit les clés absentes avec leur défaut.
        if (grid != "free") config.put("grid", grid)
        // Each optional key below is written only when it differs from the value that parse() uses
        // as its optString/optBoolean/optInt default, so the round trip keeps the same design. For
        // example, codeSpacing 0 is omitted and comes back as 0.
        if (cutMarks) config.put("cutMarks", true)
        if (showSerial) config.put("showSerial", true)
        if (priceBadge) config.put("priceBadge", true)
        if (securityPattern) config.put("securityPattern", true)
        if (watermark.isNotBlank()) config.put("watermark", watermark)
        if (instructions.isNotBlank()) config.put("instructions", instructions)
        if (supportLine.isNotBlank()) config.put("supportLine", supportLine)
        if (codeSpacing > 0) config.put("codeSpacing", codeSpacing)
        // Clés ajoutées seulement quand non neutres.
        if (lang != "fr") config.put("lang", lang)
        // qrLogin, phone and showWifi follow the same rule: true, a non-blank number and false
        // respectively are the only values written.
        if (qrLogin) config.put("qrLogin", true)
        if (phone.isNotBlank()) config.put("phone", phone)
        if (!showWifi) config.put("showWifi", false)

        // The standard Base64 encoder only emits A–Z, a–z, 0–9, + and / plus = padding, which is
        // exactly the character class the marker regex in the companion accepts.
        val encoded = Base64.getEncoder()
            .encodeToString(config.toString().toByteArray(Charsets.UTF_8))
        // Grille : les formats portail et premium possèdent leur propre rendu ;
        // les autres formats gardent la mise en page classique des coupons hotspot.
        gridSize?.let { (cols, rows) ->
            when (layout) {
                "portal", "portal-light" -> return portalGridHtml(encoded, cols, rows, layout == "portal-light")
                "clean-premium", "classic-premium" -> return premiumGridHtml(encoded, cols, rows, layout == "clean-premium")
            }
            // Reached for every grid layout other than the four portal and premium names: classic,
            // band, compact, minimal, premium and receipt all share the same compact grid cell.
            return gridHtml(encoded, cols, rows)
        }
        // On thermal paper the ticket takes the full roll width minus 2mm, which matches the 1mm
        // margin set on each side of the article below. Otherwise widthMm is used, for example
        // 60mm.
        val printWidth = if (paper.thermal) "calc(100% - 2mm)" else "${widthMm}mm"
        // Used only by the classic header in the else branch of the layout switch; the other free
        // layouts ignore gradient.
        val visualBackground =
            if (gradient) "linear-gradient(120deg,$accent,$secondary)" else accent
        // The hotspot name is inserted as the literal $hotspotname token; ${'$'} is needed so
        // Kotlin does not treat it as string interpolation.
        val titleBlock = "<div style=\"font-size:${titleSize}pt;font-weight:bold;" +
            "overflow-wrap:anywhere\">${'$'}hotspotname</div>"
        // Only the label goes through htmlLiteral, because it is user text. The $username token is
        // left intact so the template engine can fill it. When codeSpacing is 0, no letter-spacing
        // rule is added.
        val codeBlock = "<div>${htmlLiteral(codeText)}</div>" +
            "<div style=\"font:800 ${codeSize}pt $codeFont;line-height:1.12;padding:1mm 0;" +
            "overflow-wrap:anywhere" +
            (if (codeSpacing > 0) ";letter-spacing:${codeSpacing}px" else "") + "\">${'$'}username</div>"
        // Each disabled field yields an empty string, and htmlField(false, "") then emits nothing,
        // so hidden fields leave no empty div behind. The enabled fields are concatenated in this
        // fixed order.
        val details = listOf(
            if (showProfile) "${'$'}profile · N° ${'$'}num" else "",
            if (showPassword) "${l.password} : ${'$'}password" else "",
            if (showValidity) "${l.validity} : ${'$'}validity" else "",
            if (showDuration) "${l.connection} : ${'$'}timelimit" else "",
            if (showData) "${l.data} : ${'$'}datalimit" else "",
            if (showPoint) "${'$'}pointname · ${'$'}pointlocation" else "",
            if (showPortal) "${'$'}dnsname" else ""
        ).joinToString(separator = "") { value -> htmlField(value.isNotEmpty(), value) }
        // With qrLogin the block holds $qrlogin plus a translated scan caption below the code;
        // otherwise it holds $qrcode alone. With showQr false the block is empty and the flex rows
        // simply lose their right column.
        val qrBlock = if (showQr) "<div style=\"width:${qrSizeMm}mm;min-width:${qrSizeMm}mm;" +
            "align-self:center;background:white\">${qrVar}${if (qrLogin) "<div style=\"font-size:${textSize}pt;text-align:center\">${l.scan}</div>" else ""}</div>" else ""
        // showPrice false wins over priceBadge. The badge colours its text with contrast(accent),
        // for example white on the default #0052D4.
        val priceBlock =
            if (!showPrice) "" else if (priceBadge)
                "<strong style=\"display:inline-block;background:$accent;color:${contrast(accent)};" +
                "border-radius:99px;padding:.3mm 2mm\">${'$'}price ${'$'}currency</strong>"
            else "<strong>${'$'}price ${'$'}currency</strong>"
        // The serial line repeats $num even when showProfile already prints it in the details
        // list.
        val serialLine = if (showSerial) "<div style=\"font-size:${textSize}pt;opacity:.8\">N° ${'$'}num</div>" else ""
        // Instructions and the support line are escaped with htmlLiteral, so a user-typed $ or {
        // cannot be read as a MikroTik variable.
        val instructionsLine = if (instructions.isBlank()) ""
            else "<div style=\"font-size:${textSize}pt;margin-top:1mm\">${htmlLiteral(instructions)}</div>"
        val supportLine = if (supportLine.isBlank()) ""
            else "<div style=\"font-size:${textSize}pt;font-weight:bold\">${htmlLiteral(supportLine)}</div>"
        // Serial, instructions and support lines are joined in that order and always placed just
        // before the footer text, in every free layout.
        val opProBlock = "$serialLine$instructionsLine$supportLine"
        // footerText translates only the exact default French footer; an empty footer still yields
        // an empty div carrying the margin.
        val footerBlock = "$opProBlock<div style=\"font-size:${textSize}pt;margin-top:1mm\">" +
            htmlLiteral(footerText) + "</div>"
        val padding = "${paddingMm}mm"

        // Picks how the shared blocks are arranged. "band" rotates the price vertically in an
        // accent column on the left and places the QR on the right. "receipt" centres everything
        // between dashed rules in the ink colour. The else branch also receives "classic", and the
        // portal and premium names when grid is "free", since the grid check above returned before
        // this point.
        val content = when (layout) {
            "band" -> "<div style=\"display:flex;align-items:stretch\">" +
                "\n                <div style=\"background:$accent;color:${contrast(accent)};padding:1.5mm;" +
                "display:flex;align-items:center;justify-content:center\">" +
                "<div style=\"writing-mode:vertical-rl;transform:rotate(180deg);white-space:nowrap\">$priceBlock</div></div>" +
                "\n                <div style=\"padding:$padding;flex:1;min-width:0\">$titleBlock$codeBlock$details$footerBlock</div>" +
                "<div style=\"padding:1mm;display:flex\">$qrBlock</div></div>"
            "compact" -> "<div style=\"padding:$padding\">$titleBlock" +
                "<div style=\"display:flex;gap:1mm\"><div style=\"flex:1;min-width:0\">$codeBlock$priceBlock$details</div>$qrBlock</div>$footerBlock</div>"
            "minimal" -> "<div style=\"padding:$padding;border-top:2mm solid $accent\">$titleBlock" +
                "<div style=\"display:flex;gap:2mm;align-items:center\"><div style=\"flex:1;min-width:0\">$codeBlock$priceBlock</div>$qrBlock</div>$details$footerBlock</div>"
            "receipt" -> "<div style=\"padding:$padding;text-align:center\">$titleBlock" +
                "<div style=\"border-block:1px dashed $ink;margin:2mm 0;padding:2mm 0\">$codeBlock$priceBlock</div>$details" +
                "<div style=\"display:flex;justify-content:center;margin:2mm\">$qrBlock</div>$footerBlock</div>"
            "premium" -> "<div style=\"padding:$padding;border:1mm double $accent\">$titleBlock" +
                "<hr style=\"border:0;border-top:1px solid $accent\"><div style=\"display:flex;gap:2mm\">" +
                "<div style=\"flex:1;min-width:0\">$codeBlock$priceBlock$details</div>$qrBlock</div>$footerBlock</div>"
            else -> "<header style=\"padding:$padding;background:$visualBackground;color:${contrast(accent)}\">$titleBlock</header>" +
                "<main style=\"padding:$padding\"><div style=\"display:flex;gap:2mm\"><div style=\"flex:1;min-width:0\">$codeBlock$priceBlock$details</div>$qrBlock</div>$footerBlock</main>"
        }
        // Appends the watermark layer after the content. It is absolutely positioned, which is why
        // the article below adds position:relative only when a watermark is set.
        val body = decoration(content)
        // The article's border reuses accent with the chosen borderStyle, and its background is
        // backgroundCss, so the security pattern sits under the whole ticket. break-inside:avoid
        // keeps a ticket from being split across printed pages.
        return ("<!--kawar-visual:$encoded-->\n            <article data-ticket-layout=\"$layout\"$dirAttr style=\"width:$printWidth;max-width:100%;" +
            "box-sizing:border-box;border:1px $borderStyle $accent;border-radius:${radius}px;overflow:hidden;" +
            "background:$backgroundCss;color:$ink;font-family:$font;" +
            "margin:1mm;text-align:$alignment;font-size:${textSize}pt;line-height:1.3;break-inside:avoid" +
            (if (watermark.isNotBlank()) ";position:relative" else "") + "\">$body</article>").trimIndent()
    }

    // Looks grid up in GRIDS; "free" and any unknown key give null, which sends html() down the
    // free-layout path.
    val gridSize: Pair<Int, Int>? get() = GRIDS[grid]
    // Tickets per page. For example "7x11" gives 7 × 11 = 77, and "free" gives 0.
    val perPage: Int get() = gridSize?.let { it.first * it.second } ?: 0

    /**
     * Grille compacte pour feuilles de coupons A4 : cellules en mm, tailles bornées pour
     * ne pas déborder de la cellule.
     */
    private fun gridHtml(blobB64: String, cols: Int, rows: Int): String {
        // Cell size in mm comes from 200 / cols and 287 / rows. For "5x10" that is 40 × 28.7mm,
        // and for "8x10" it is 25 × 28.7mm.
        val cellWdt = 200.0 / cols; val cellHgh = 287.0 / rows
        // Caps the code size so that it fits the cell width, with a floor of 7pt. At 5 columns,
        // (40 − 2.5) / 2.1168 ≈ 17.7 gives 17, so a codeSize of 20 becomes 17. At 8 columns, 22.5
        // / 2.1168 ≈ 10.6 gives 10.
        val codeFit = minOf(codeSize, (((cellWdt - 2.5) / 2.1168).toInt())).coerceAtLeast(7)
        // Grid cells force small text whatever the free-layout sizes are. Since valid() keeps
        // textSize at 5 or more and titleSize at 6 or more, textFit ends up as 5 or 6 and titleFit
        // as 6 or 7.
        val textFit = minOf(textSize, 6).coerceAtLeast(5)
        val titleFit = minOf(titleSize, 7).coerceAtLeast(5)
        // The QR size is the smallest of the configured size, the cell height minus 15mm, and 45%
        // of the width. For "5x10": min(14, 13, 18) = 13mm. For "7x11": cell height 26.09 gives 11
        // and width 28.57 gives 12, so the result is 11mm.
        val qrFit = minOf(qrSizeMm, minOf((cellHgh - 15.0).toInt(), (cellWdt * 0.45).toInt())).coerceAtLeast(0)
        // cutMarks overrides the border style with a grey dashed line, and borderStyle "none"
        // becomes a zero-width border rather than "1px none".
        val border = if (cutMarks) "1px dashed #8A94A6"          // pointillé = ligne de découpe
                     else if (borderStyle == "none") "0" else "1px $borderStyle $accent"
        // Corner radius is capped at 6px in grid cells, and it is 0 whenever cut marks are drawn.
        val radiusPx = if (cutMarks) 0 else minOf(radius, 6)      // coins vifs aux marques de découpe
        // Letter spacing is capped at 1px in cells, whatever codeSpacing between 1 and 4 was
        // chosen.
        val spacing = if (codeSpacing > 0) ";letter-spacing:${minOf(codeSpacing, 1)}px" else ""
        // Price line: nothing when it is hidden, a contrast-coloured pill when priceBadge is set,
        // and otherwise bold text that is cut with an ellipsis.
        val price = when {
            !showPrice -> ""
            priceBadge -> "<div><span style=\"display:inline-block;background:$accent;color:${contrast(accent)};" +
                "border-radius:99px;padding:0 1.4mm;font-weight:bold;white-space:nowrap\">" +
                "${'$'}price ${'$'}currency</span></div>"
            else -> "<div style=\"font-weight:bold;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${'$'}price ${'$'}currency</div>"
        }
        // Only validity, time limit and data limit are kept, joined by " · ". For example,
        // validity plus duration gives "$validity · $timelimit", and if all three are off the line
        // is dropped below.
        val meta = listOf(
            if (showValidity) "${'$'}validity" else null,
            if (showDuration) "${'$'}timelimit" else null,
            if (showData) "${'$'}datalimit" else null
        ).filterNotNull().joinToString(" · ")
        // The QR is dropped when the fitted size falls under 8mm, even if showQr is on. At every
        // entry of GRIDS with the default 14mm, the computed size is at least 11, so it stays.
        val qr = if (showQr && qrFit >= 8) "<div style=\"width:${qrFit}mm;min-width:${qrFit}mm;background:white\">${qrVar}</div>" else ""
        val surface = if (gradient) "linear-gradient(120deg,$accent,$secondary)" else accent
        // Escaped with lit() before use, like all user text inserted into the cell.
        val codeSafe = lit(codeText)
        // The cell holds the hotspot name band, the code label and code, then a column with
        // password, price, meta and serial beside the optional QR, then the support line.
        // instructions, footerText, profile, point and portal fields are not used in grid cells.
        val inner = ("<div style=\"background:$surface;color:${contrast(accent)};font-size:${titleFit}pt;" +
            "font-weight:bold;padding:.4mm 1mm;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${'$'}hotspotname</div>" +
            "\n            <div style=\"padding:.4mm 1mm 0\">" +
            "\n            <div style=\"font-size:${textFit}pt;opacity:.85;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">$codeSafe</div>" +
            "\n            <div style=\"font:800 ${codeFit}pt $codeFont;line-height:1.1;white-space:nowrap;overflow:hidden$spacing\">${'$'}username</div>" +
            "\n            </div>" +
            "\n            <div style=\"padding:0 1mm;display:flex;gap:1mm;align-items:flex-start\"><div style=\"flex:1;min-width:0;font-size:${textFit}pt\">" +
            "\n            " + (if (showPassword) "<div style=\"white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${'$'}password</div>" else "") +
            "\n            " + price +
            "\n            " + (if (meta.isNotEmpty()) "<div style=\"white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">$meta</div>" else "") +
            "\n            " + (if (showSerial) "<div style=\"opacity:.75;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">N° ${'$'}num</div>" else "") +
            "\n            </div>$qr</div>" +
            "\n            " + (if (supportLine.isNotBlank())
                "<div style=\"font-size:${textFit}pt;padding:0 1mm;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${lit(supportLine)}</div>"
             else "")).trimIndent()
        // The data-grid value written here, for example "7x11", is what gridOf() reads back. The
        // article fills its grid cell with width and height at 100%, and position:relative anchors
        // the watermark from decoration().
        return ("<!--kawar-visual:$blobB64-->\n            <article data-ticket-layout=\"$layout\" data-grid=\"${cols}x$rows\"$dirAttr " +
            "style=\"width:100%;height:100%;box-sizing:border-box;border:$border;border-radius:${radiusPx}px;" +
            "overflow:hidden;background:$backgroundCss;color:$ink;font-family:$font;text-align:$alignment;" +
            "font-size:${textFit}pt;line-height:1.2;position:relative\">${decoration(inner)}</article>").trimIndent()
    }

    // ===== Formats grille « portail » et « premium » =====

    // Nom du hotspot, masqué quand showWifi est faux.
    private val wifiNameExpr: String get() = if (showWifi) "${'$'}hotspotname" else ""

    /** Étiquettes durée / données / validité / point / profil, partagées par les formats portail et premium. */
    private fun metaLine(): String = listOfNotNull(
        if (showDuration) "<b>\$durtag</b>" else null,
        if (showData) "\$datatag" else null,
        if (showValidity) "\$validtag" else null,
        if (showPoint) "\$pointtag" else null,
        if (showProfile) "\$profile" else null
    ).joinToString("") {
        "<span style=\"display:inline-block;white-space:nowrap;margin-right:.9mm\">$it</span>"
    }

    /** Ligne « ☎ numéro » du support hotspot, vide si aucun numéro saisi. */
    private fun phoneHtml(color: String): String =
        if (phone.isBlank()) "" else
            "<span style=\"white-space:nowrap;font-weight:700;color:$color\">&#9742; ${lit(phone)}</span>"

    /**
     * Deux variantes d'identifiants balisées par des commentaires : <!--kw:vc--> (code unique,
     * mot de passe éventuel) et <!--kw:up--> (utilisateur + mot de passe).
     */
    private fun credentials(code: Int, small: Double, plateCss: String, labelCss: String, one: String): String {
        // The user/password plates use 82% of the code size with a 6pt floor. A code of 9 gives
        // 7.38, so 7pt; a code of 7 gives 5.74, which is raised to 6pt.
        val upSize = (code * 0.82).toInt().coerceAtLeast(6)
        val codeBlk = StringBuilder()
        // Uppercased with Locale.ROOT so the result does not depend on the device locale's case
        // rules.
        codeBlk.append("<div style=\"font-size:${small}pt;${labelCss};$one\">${lit(codeText).uppercase(Locale.ROOT)}</div>")
        // The single-code variant shows $username on a plate at the full fitted size and adds the
        // password line only when showPassword is set.
        codeBlk.append(credentialsPlate(plateCss, one, "username", code, ".5mm 1mm"))
        if (showPassword) codeBlk.append("<div style=\"font-size:${small}pt;margin-top:.3mm;$one\">${l.password} : <b>\$password</b></div>")
        // The second variant always labels and plates both $username and $password, whatever
        // showPassword says.
        val up = StringBuilder()
        up.append("<div style=\"font-size:${small}pt;$labelCss;$one\">${l.user.uppercase(Locale.ROOT)}</div>")
        up.append(credentialsPlate(plateCss, one, "username", upSize, ".25mm 1mm"))
        up.append("<div style=\"font-size:${small}pt;margin-top:.35mm;$labelCss;$one\">${l.password.uppercase(Locale.ROOT)}</div>")
        up.append(credentialsPlate(plateCss, one, "password", upSize, ".25mm 1mm"))
        // Both variants are always emitted, each between its own opening and closing comment
        // markers.
        return "<!--kw:vc-->${codeBlk}<!--/kw:vc--><!--kw:up-->${up}<!--/kw:up-->"
    }

    // Plaque affichant une variable MikroTik ($field) dans la police du code.
    private fun credentialsPlate(plateCss: String, one: String, field: String, size: Int, padding: String): String =
        "<div style=\"margin-top:.3mm;border-radius:1.2mm;padding:$padding;$plateCss;font:900 ${size}pt $codeFont;text-align:center;$one\">${'$'}$field</div>"

    /**
     * Format portail : en-tête icône Wi-Fi + nom, identifiants sur plaque métallisée, QR
     * éventuel, pied méta / n° / téléphone. [light] = variante sur fond clair.
     */
    private fun portalGridHtml(blobB64: String, cols: Int, rows: Int, light: Boolean): String {
        // Same cell geometry as gridHtml: 200 / cols by 287 / rows in mm.
        val cellWdt = 200.0 / cols; val cellHgh = 287.0 / rows
        // QR imprimé seulement si la cellule fait au moins 30 mm de large.
        val qrOn = showQr && cellWdt >= 30.0
        // This local value shadows the qrSizeMm property, so the configured size plays no part in
        // portal cells. For "5x10": min(28.7 − 12.5, 0.42 × 40) = 16.2 gives 16. For "6x10":
        // min(16.2, 14.0) gives 14. The result is kept within 10..16.
        val qrSizeMm = if (qrOn) minOf(cellHgh - 12.5, 0.42 * cellWdt).toInt().coerceIn(10, 16) else 0
        // The width left for credentials is the cell minus 3mm, minus the QR plus a 1.5mm gap when
        // the QR is on. For "5x10" with the QR on, that is 40 − 3 − 17.5 = 19.5mm.
        val idWidth = cellWdt - 3.0 - if (qrOn) qrSizeMm + 1.5 else 0.0
        // From 19.5mm, (19.5 − 2) / 1.90512 ≈ 9.2 gives a 9pt code. At 8 columns (no QR, so 22mm),
        // it gives 10pt. At 6 columns with the QR (≈14.8mm) the raw 6 is raised to 7 by coerceIn.
        val codeFit = minOf(codeSize, ((idWidth - 2.0) / 1.90512).toInt()).coerceIn(7, 14)
        // Base text is 4.6pt from 7 columns up, otherwise 5.2pt; it is also passed to
        // credentials() as the small label size.
        val base = if (cols >= 7) 4.6 else 5.2
        // Title size is fixed by column count: 5.0pt at 8 columns, 5.4pt at 7, 6.0pt at 6. With 4
        // or 5 columns it is titleSize held within 5..7pt.
        val titleFit = ((if (cols >= 8) 5.0 else if (cols == 7) 5.4 else if (cols == 6) 6.0 else minOf(titleSize, 7).coerceAtLeast(5).toDouble()))
        // Dense grids of 7 columns or more move the price pill from the header to the bottom-right
        // corner and allow three meta lines instead of two.
        val condensed = cols >= 7
        // This local value shadows the ink property. The light variant uses a fixed dark text
        // colour, and the dark variant uses contrast(accent) against its gradient.
        val ink = if (light) "#0F172A" else contrast(accent)
        val surface = if (light) "radial-gradient(120% 70% at 0% 0%,rgba(255,255,255,.95),rgba(255,255,255,0) 60%),linear-gradient(135deg,#FFFFFF,#F1F5F9 55%,#E2E8F0)" else "linear-gradient(135deg,$accent,$secondary)"
        val pattern = if (light) "repeating-linear-gradient(45deg,${accent}0D 0 1px,transparent 1px 2.4mm)" else "repeating-linear-gradient(45deg,rgba(255,255,255,.06) 0 1px,transparent 1px 2.4mm)"
        val iconStroke = if (light) accent else "#4ADE80"
        val wifiSvg = "<svg viewBox=\"0 0 24 24\" width=\"100%\" height=\"100%\" aria-hidden=\"true\"><path fill=\"none\" stroke=\"$iconStroke\" " +
            "stroke-width=\"2.6\" stroke-linecap=\"round\" d=\"M3 9.5a13 13 0 0 1 18 0M6.2 12.8a8.5 8.5 0 0 1 11.6 0M9.4 16a4 4 0 0 1 5.2 0\"/>" +
            "<circle cx=\"12\" cy=\"19\" r=\"1.6\" fill=\"$iconStroke\"/></svg>"
        // Light cards fill the pill with the accent gradient; dark cards use a fixed green pill so
        // it stands out on the accent background.
        val pricePill = if (showPrice) (if (light)
            "<span style=\"background:linear-gradient(135deg,$accent,$secondary);color:${contrast(accent)};" +
            "border-radius:99px;padding:.2mm 1.3mm;font-weight:800;white-space:nowrap\">${'$'}price ${'$'}currency</span>"
        else "<span style=\"background:#4ADE80;color:#0B3B1E;border-radius:99px;padding:.2mm 1.3mm;font-weight:800;white-space:nowrap\">${'$'}price ${'$'}currency</span>") else ""
        // When every meta tag is off and the QR is shown, the translated scan prompt fills the
        // footer instead.
        val footerMeta = metaLine().ifBlank { if (qrOn) l.scan else "" }
        // The credential plates always use the fixed silver gradient with dark text; codeSpacing
        // is capped at 1px, as in gridHtml.
        val creds = "<div style=\"flex:1;min-width:0\">" + credentials(codeFit, base,
            "background:linear-gradient(135deg,#F3F4F6,#C9CED6 45%,#F9FAFB 60%,#B8BEC8);color:#0F172A;letter-spacing:${if (codeSpacing > 0) minOf(codeSpacing, 1) else 0}px",
            "opacity:.85", "white-space:nowrap;overflow:hidden;text-overflow:ellipsis") + "</div>"
        val qrBlk = if (qrOn)
            "<div style=\"width:${qrSizeMm}mm;min-width:${qrSizeMm}mm;background:#fff;border-radius:1mm;padding:.5mm;box-sizing:border-box\">${qrVar}</div>" else ""
        // Each dot is 2.2mm with top at −1.1mm, so it is centred on the dashed line. Placed at
        // −2.7mm from a separator that has a 1.6mm margin, it spans −1.1 to +1.1mm from the card
        // edge, and the card's overflow:hidden shows only half of it.
        val dot = "position:absolute;top:-1.1mm;width:2.2mm;height:2.2mm;border-radius:50%;background:#fff${if (light) ";box-shadow:inset 0 0 0 1px ${accent}55" else ""}"
        // Appending two hex digits to the #RRGGBB accent forms an 8-digit CSS colour with an alpha
        // channel, as with the 88 suffix below.
        val ring = if (light) "$accent" + "66" else "rgba(255,255,255,.45)"
        val dash = if (light) "$accent" + "88" else "rgba(255,255,255,.55)"

        // Built top to bottom: header, perforated separator, credentials row, footer row, optional
        // phone line.
        val inner = StringBuilder()
        // En-tête : pastille icône + nom du hotspot ; le prix suit le nom hors grilles denses,
        // sinon il passe en bas à droite.
        inner.append("<div style=\"display:flex;align-items:center;gap:1mm;padding:.9mm 1.2mm .6mm\">")
        inner.append("\n            <div style=\"width:4.2mm;height:4.2mm;min-width:4.2mm;border:1px solid $ring;border-radius:1mm;padding:.4mm;box-sizing:border-box\">$wifiSvg</div>")
        inner.append("\n            <div style=\"flex:1;min-width:0;font-weight:800;font-size:${titleFit}pt;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${wifiNameExpr}</div>")
        // In non-condensed grids the price follows the hotspot name in the header.
        if (!condensed) inner.append(pricePill)
        inner.append("</div>")
        // The dashed separator carries the two dots computed above at its left and right ends.
        inner.append("\n            <div style=\"position:relative;border-top:1px dashed $dash;margin:0 1.6mm\"><span style=\"${dot};left:-2.7mm\"></span><span style=\"${dot};right:-2.7mm\"></span></div>")
        // flex:1 lets the credentials row take all height left over by header and footer, and
        // min-height:0 allows it to shrink inside the fixed-height cell.
        inner.append("\n            <div style=\"flex:1;display:flex;gap:1.5mm;align-items:center;padding:.6mm 1.2mm;min-height:0\">$creds$qrBlk</div>")
        inner.append("\n            <div style=\"display:flex;justify-content:space-between;align-items:flex-end;gap:1mm;padding:0 1.2mm .7mm;font-size:${base}pt;opacity:.95\">")
        // The two styles differ only in -webkit-line-clamp: 3 lines when condensed, 2 otherwise.
        inner.append("\n            <span style=\"${if (condensed) "min-width:0;display:-webkit-box;-webkit-line-clamp:3;-webkit-box-orient:vertical;overflow:hidden;line-height:1.25" else "min-width:0;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical;overflow:hidden;line-height:1.25"}\">$footerMeta</span>")
        // In condensed grids the price pill lands here, stacked above the optional serial number.
        inner.append("\n            <span style=\"display:flex;flex-direction:column;align-items:flex-end;gap:.4mm\">${if (condensed) pricePill else ""}" +
            (if (showSerial) "<span style=\"white-space:nowrap;opacity:.8\">N°${'$'}num</span>" else "") + "</span></div>")
        inner.append("\n            ")
        // The phone line is coloured with the accent on light cards and white on dark ones.
        if (phone.isNotBlank()) inner.append("<div style=\"padding:0 1.2mm .6mm;font-size:${base}pt;text-align:right;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${phoneHtml(if (light) accent else "#FFFFFF")}</div>")
        // Turns the builder into the card body placed inside the rounded div below.
        val body = inner.toString().trimIndent()

        // An outer white article with .5mm padding holds the rounded card. The layout name is
        // rebuilt from light, which matches layout, since only "portal" and "portal-light" lead
        // here.
        return ("<!--kawar-visual:$blobB64-->\n            <article data-ticket-layout=\"${if (light) "portal-light" else "portal"}\" data-grid=\"${cols}x$rows\"$dirAttr " +
            "style=\"width:100%;height:100%;box-sizing:border-box;padding:.5mm;background:#fff\">\n" +
            "            <div style=\"position:relative;width:100%;height:100%;box-sizing:border-box;overflow:hidden;" +
            "border-radius:2.2mm;display:flex;flex-direction:column;" +
            "background:$pattern,$surface;color:$ink;" +
            "font-family:$font;line-height:1.15;font-size:${base}pt${if (light) ";border:1px solid $accent" + "55;box-shadow:inset 0 0 0 .4mm #ffffff" else ""}\">$body</div></article>").trimIndent()
    }

    /**
     * Format carte « classique » ou « épurée » ([clean]) : en-tête nom + prix, identifiants,
     * QR éventuel, pied méta / n° / téléphone.
     */
    private fun premiumGridHtml(blobB64: String, cols: Int, rows: Int, clean: Boolean): String {
        // Same cell size, QR on/off rule, QR size and credential-width arithmetic as
        // portalGridHtml. The code cap is 15pt here instead of 14pt.
        val cellWdt = 200.0 / cols; val cellHgh = 287.0 / rows
        val qrOn = showQr && cellWdt >= 30.0
        val qrSize = if (qrOn) minOf(cellHgh - 12.5, 0.42 * cellWdt).toInt().coerceIn(10, 16) else 0
        val idWidth = cellWdt - 3.0 - if (qrOn) qrSize + 1.5 else 0.0
        val codeFit = minOf(codeSize, ((idWidth - 2.0) / 1.90512).toInt()).coerceIn(7, 15)
        val base = if (cols >= 7) 4.6 else 5.2
        val titleFit = ((if (cols >= 8) 5.0 else if (cols == 7) 5.4 else if (cols == 6) 6.0 else minOf(titleSize, 7).coerceAtLeast(5).toDouble()))
        val meta = metaLine()
        val pricePill = if (showPrice) "<span style=\"background:$accent;color:${contrast(accent)};border-radius:99px;padding:.2mm 1.4mm;font-weight:800;white-space:nowrap\">${'$'}price ${'$'}currency</span>" else ""

        val qrBlk = if (qrOn) "<div style=\"width:${qrSize}mm;min-width:${qrSize}mm;background:#fff;border:1px solid ${accent}33;border-radius:1mm;padding:.4mm;box-sizing:border-box\">${qrVar}</div>" else ""
        // The clean variant outlines the plates with the accent; the classic variant tints them by
        // appending 14 as the alpha digits of the accent.
        val idStyle = if (clean) "border:1.2px solid $accent" else "background:${accent}14"
        // Labels take the accent colour with bold, letter-spaced text, and plate text is always
        // #0F172A, whichever variant is drawn.
        val creds = "<div style=\"flex:1;min-width:0\">" + credentials(codeFit, base, "$idStyle;color:#0F172A",
            "color:$accent;font-weight:700;letter-spacing:.3px", "white-space:nowrap;overflow:hidden;text-overflow:ellipsis") + "</div>"

        // Bas de la carte : méta à gauche, numéro de série à droite, puis téléphone éventuel.
        val bottom = "<div style=\"display:flex;justify-content:space-between;align-items:center;gap:1mm;padding:0 1.2mm .7mm;font-size:${base}pt;color:#475569\">" +
            "\n            <span style=\"min-width:0;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical;overflow:hidden;line-height:1.25\">${if (meta.isNotBlank()) meta else if (qrOn) l.scan else ""}</span>" +
            (if (showSerial) "<span style=\"white-space:nowrap\">N°${'$'}num</span>" else "") + "</div>" +
            (if (phone.isNotBlank()) "\n            <div style=\"padding:0 1.2mm .6mm;font-size:${base}pt;text-align:right;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${phoneHtml(accent)}</div>" else "")

        // Kept as a literal $hotspotname token and blanked in both headers when showWifi is false.
        val hotspotTxt = "${'$'}hotspotname"
        // The clean header is white with an accent icon and an accent price pill. The classic
        // header is an accent-to-secondary gradient band with contrast-coloured text and a white
        // pill.
        val header = if (clean) "<div style=\"display:flex;align-items:center;gap:1mm;padding:.9mm 1.2mm .3mm;color:$accent\">" +
            "\n            <div style=\"width:3.6mm;height:3.6mm;min-width:3.6mm\"><svg viewBox=\"0 0 24 24\" width=\"100%\" height=\"100%\" aria-hidden=\"true\"><path fill=\"none\" stroke=\"currentColor\" stroke-width=\"2.6\" stroke-linecap=\"round\" d=\"M3 9.5a13 13 0 0 1 18 0M6.2 12.8a8.5 8.5 0 0 1 11.6 0M9.4 16a4 4 0 0 1 5.2 0\"/><circle cx=\"12\" cy=\"19\" r=\"1.6\" fill=\"currentColor\"/></svg></div>" +
            "\n            <div style=\"flex:1;min-width:0;font-weight:800;font-size:${titleFit}pt;color:#0F172A;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${if (showWifi) hotspotTxt else ""}</div>" + pricePill + "</div>"
        else "<div style=\"display:flex;align-items:center;gap:1mm;padding:.8mm 1.2mm;background:linear-gradient(120deg,$accent,$secondary);color:${contrast(accent)}\">" +
            "\n            <div style=\"width:3.6mm;height:3.6mm;min-width:3.6mm\"><svg viewBox=\"0 0 24 24\" width=\"100%\" height=\"100%\" aria-hidden=\"true\"><path fill=\"none\" stroke=\"currentColor\" stroke-width=\"2.6\" stroke-linecap=\"round\" d=\"M3 9.5a13 13 0 0 1 18 0M6.2 12.8a8.5 8.5 0 0 1 11.6 0M9.4 16a4 4 0 0 1 5.2 0\"/><circle cx=\"12\" cy=\"19\" r=\"1.6\" fill=\"currentColor\"/></svg></div>" +
            "\n            <div style=\"flex:1;min-width:0;font-weight:800;font-size:${titleFit}pt;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">${if (showWifi) hotspotTxt else ""}</div>" +
            "\n            " + (if (showPrice) "<span style=\"background:#fff;color:$accent;border-radius:99px;padding:.2mm 1.4mm;font-weight:800;white-space:nowrap\">${'$'}price ${'$'}currency</span>" else "") + "</div>"

        // Both variants share a white card with 2mm radius; the clean one adds a 1.4mm accent bar
        // on its left edge.
        return ("<!--kawar-visual:$blobB64-->\n            <article data-ticket-layout=\"$layout\" data-grid=\"${cols}x$rows\"$dirAttr " +
            "style=\"width:100%;height:100%;box-sizing:border-box;padding:.5mm;background:#fff\">\n" +
            "            <div style=\"position:relative;width:100%;height:100%;box-sizing:border-box;overflow:hidden;" +
            "border-radius:2mm;display:flex;flex-direction:column;background:#fff;" +
            (if (clean) "border:1px solid $accent" + "55;border-left:1.4mm solid $accent" else "border:1px solid $accent" + "40") +
            ";color:#0F172A;font-family:$font;line-height:1.15;font-size:${base}pt\">$header\n" +
            "            <div style=\"flex:1;display:flex;gap:1.5mm;align-items:center;padding:.6mm 1.2mm;min-height:0\">$creds$qrBlk</div>\n            " + bottom + "</div></article>").trimIndent()
    }

    // Holds parsing, grid lookup, ready-made designs and colour helpers that do not need an
    // instance.
    companion object {
        /**
         * Finds the first saved-config comment. The payload must be 1 to 8192 Base64 characters,
         * so any other length does not match and parse() returns null.
         */
        private val marker = Regex("<!--kawar-visual:([A-Za-z0-9+/=]{1,8192})-->")

        /** Grilles A4 disponibles : colonnes × lignes. */
        val GRIDS = linkedMapOf(
            "4x10" to (4 to 10), "5x10" to (5 to 10), "6x10" to (6 to 10),
            "7x10" to (7 to 10), "7x11" to (7 to 11), "8x10" to (8 to 10)
        )

        /** Attribut data-grid posé par les rendus en grille. */
        private val gridMarker = Regex("data-grid=\"([4-8])x(1[01])\"")

        /** Texte libre échappé pour le HTML et neutralisé pour les variables MikroTik ($, {, }, ?). */
        private fun htmlLiteral(value: String): String = VoucherTemplates.escapeHtml(value)
            .replace("$", "&#36;")
            .replace("{", "&#123;")
            .replace("}", "&#125;")
            .replace("?", "&#63;")

        /**
         * Used only by the details list in html(), where an empty value means the field is hidden.
         */
        private fun htmlField(show: Boolean, value: String): String =
            if (show) "<div>$value</div>" else ""

        /** Relit la configuration cachée dans un modèle généré ; null si absente ou invalide. */
        fun parse(template: String): TicketVisualDesign? = runCatching {
            // No marker means null, returned directly from the runCatching block.
            val match = marker.find(template) ?: return@runCatching null
            // Malformed Base64, bad JSON, a missing required key, an unknown paper name, or a
            // design that fails valid() all throw here or below, and getOrNull() turns any of them
            // into null.
            val text = String(Base64.getDecoder().decode(match.groupValues[1]), Charsets.UTF_8)
            // Only accent, secondary, background, ink, radius and paper are mandatory; every other
            // key falls back to the same default as the constructor.
            val saved = JSONObject(text)
            // The final require means a blob that decodes but holds out-of-range values, for
            // example radius 40, is rejected rather than returned.
            TicketVisualDesign(
                accent = saved.getString("accent"),
                secondary = saved.getString("secondary"),
                background = saved.getString("background"),
                ink = saved.getString("ink"),
                radius = saved.getInt("radius"),
                paper = VoucherPaper.valueOf(saved.getString("paper")),
                codeSize = saved.optInt("codeSize", 20),
                textSize = saved.optInt("textSize", 9),
                widthMm = saved.optInt("widthMm", 60),
                paddingMm = saved.optInt("paddingMm", 3),
                alignment = saved.optString("alignment", "left"),
                borderStyle = saved.optString("borderStyle", "solid"),
                font = saved.optString("font", "sans-serif"),
                gradient = saved.optBoolean("gradient", true),
                showPassword = saved.optBoolean("showPassword", true),
                showPrice = saved.optBoolean("showPrice", true),
                showProfile = saved.optBoolean("showProfile", true),
                showValidity = saved.optBoolean("showValidity", true),
                showDuration = saved.optBoolean("showDuration", true),
                showData = saved.optBoolean("showData", false),
                showPoint = saved.optBoolean("showPoint", true),
                showPortal = saved.optBoolean("showPortal", true),
                codeLabel = saved.optString("codeLabel", "Code Wi-Fi"),
                footer = saved.optString("footer", "Merci pour votre confiance."),
                layout = saved.optString("layout", "classic"),
                showQr = saved.optBoolean("showQr", false),
                qrSizeMm = saved.optInt("qrSizeMm", 14),
                codeFont = saved.optString("codeFont", "monospace"),
                titleSize = saved.optInt("titleSize", 12),
                grid = saved.optString("grid", "free"),
                cutMarks = saved.optBoolean("cutMarks", false),
                showSerial = saved.optBoolean("showSerial", false),
                priceBadge = saved.optBoolean("priceBadge", false),
                securityPattern = saved.optBoolean("securityPattern", false),
                watermark = saved.optString("watermark", ""),
                instructions = saved.optString("instructions", ""),
                supportLine = saved.optString("supportLine", ""),
                codeSpacing = saved.optInt("codeSpacing", 0),
                lang = saved.optString("lang", "fr"),
                qrLogin = saved.optBoolean("qrLogin", false),
                phone = saved.optString("phone", ""),
                showWifi = saved.optBoolean("showWifi", true)
            ).also { require(it.valid()) }
        }.getOrNull()

        /** Grille lue dans l'attribut data-grid du HTML. */
        fun gridOf(template: String): Pair<Int, Int>? =
            gridMarker.find(template)?.let { match ->
                val c = match.groupValues[1].toInt(); val r = match.groupValues[2].toInt()
                // The regex already limits columns to 4–8 and rows to 10 or 11, and this lookup
                // also rejects pairs that are not in GRIDS. For example, "4x11" matches the regex
                // but gives null.
                GRIDS.values.firstOrNull { it.first == c && it.second == r }
            }

        /** Modèle « kit premium » sur grille A4 (5×10 par défaut), au format portail ou carte. */
        fun premium(
            grid: String = "5x10",
            accent: String = "#1E3A8A",
            secondary: String = "#2563EB",
            lang: String = "fr",
            qr: Boolean = true,
            format: String = "portal",
            phone: String = "",
            fields: Set<String> = PREMIUM_DEFAULT_FIELDS
        ): TicketVisualDesign {
            // Looked up with a fallback of 5 when grid is not a key of GRIDS.
            val cols = GRIDS[grid]?.first ?: 5
            // A field shows only when its key is in fields; an empty set hides every optional
            // field, the hotspot name included.
            val show = { field: String -> field in fields }
            // Formats « portail » : le format sert directement de mise en page.
            if (format == "portal" || format == "portal-light") return TicketVisualDesign(
                accent = accent,
                secondary = secondary,
                codeSize = 14,
                textSize = 6,
                showPassword = false,
                showPrice = show("price"),
                showProfile = show("profile"),
                showValidity = show("validity"),
                showDuration = show("duration"),
                showData = show("data"),
                showPoint = show("point"),
                showPortal = false,
                footer = "",
                layout = format,
                showQr = qr,
                qrSizeMm = 16,
                codeFont = "monospace",
                titleSize = 7,
                grid = grid,
                showSerial = show("serial"),
                lang = lang,
                qrLogin = qr,
                phone = phone,
                showWifi = show("wifi")
            )
            // Formats « carte » : épuré ou classique.
            val cardLayout = if (format == "clean") "clean-premium" else "classic-premium"
            // Any format other than the two portal names and "clean", for example "classic",
            // becomes "classic-premium". The grid string is passed through unchecked, so an
            // unknown grid only fails later, when html() calls valid().
            return TicketVisualDesign(
                accent = accent,
                secondary = secondary,
                codeSize = 14, textSize = 6,
                showPassword = false,
                showPrice = show("price"), showProfile = show("profile"),
                showValidity = show("validity"), showDuration = show("duration"),
                showData = show("data"), showPoint = show("point"),
                showPortal = false, footer = "",
                layout = cardLayout, showQr = qr, qrSizeMm = 16, codeFont = "monospace",
                titleSize = 7, grid = grid, showSerial = show("serial"),
                lang = lang, qrLogin = qr, phone = phone, showWifi = show("wifi")
            )
        }

        /** Grilles du kit premium et nombre de billets par page. */
        val PREMIUM_GRIDS = linkedMapOf(
            "5x10" to 50, "6x10" to 60, "7x10" to 70, "7x11" to 77, "8x10" to 80
        )

        /** Palettes premium disponibles dans la modale de création. */
        val PREMIUM_COLORS = listOf(
            "#1E3A8A" to "#2563EB", "#0B3D91" to "#00A3FF", "#0F766E" to "#14B8A6",
            "#7C2D12" to "#F97316", "#4C1D95" to "#A855F7", "#9F1239" to "#F43F5E",
            "#111827" to "#4B5563", "#14532D" to "#22C55E", "#B58A37" to "#E9C46A"
        )

        /** Formats du kit premium. */
        val PREMIUM_FORMATS = linkedMapOf(
            "portal" to "Portail", "portal-light" to "Portail clair brillant",
            "classic" to "Classique", "clean" to "Épuré"
        )

        /** Champs premium proposés à la création. */
        val PREMIUM_FIELDS = linkedMapOf(
            "wifi" to "Nom du Wi-Fi", "price" to "Prix",
            "duration" to "⏱ Durée", "data" to "💾 Données (Go/Mo)",
            "validity" to "⌛ Validité", "point" to "📍 Point de vente",
            "serial" to "N° de série", "profile" to "Profil"
        )

        /** Champs cochés par défaut (tous sauf le profil). */
        val PREMIUM_DEFAULT_FIELDS = setOf(
            "wifi", "price", "duration", "data", "validity", "point", "serial"
        )

        /**
         * Custom getter, so a new list of designs is built on each access.
         */
        val presets: List<Pair<String, TicketVisualDesign>>
            get() {
                // Used by the thermal receipt design, the only preset here that sets paper.
                val thermal = VoucherPaper.THERMAL_58
                // The first seven entries come from premium(); the three operator presets use cut
                // marks and reduced fields on A4 grids; the rest are free-width designs built
                // directly.
                return listOf(
                    "Premium ATLAS 50/page" to premium(),
                    "Portail clair brillant 50/page" to premium(format = "portal-light"),
                    "Portail clair 80/page · tout visible" to premium(
                        grid = "8x10", qr = false, format = "portal-light"
                    ),
                    "Portail 70/page · émeraude" to premium(
                        grid = "7x10", accent = "#0F766E", secondary = "#14B8A6", qr = false
                    ),
                    "Portail 60/page · or" to premium(
                        grid = "6x10", accent = "#B58A37", secondary = "#E9C46A"
                    ),
                    "Portail nuit 50/page" to premium(accent = "#111827", secondary = "#4B5563"),
                    "Portail clair rose 60/page" to premium(
                        grid = "6x10", accent = "#9F1239", secondary = "#F43F5E",
                        format = "portal-light"
                    ),
                    // Trois modèles opérateurs en grille A4 : traits de coupe et champs réduits.
                    "Opérateur 70/page" to TicketVisualDesign(
                        accent = "#0B3D91", secondary = "#00A3FF", codeSize = 11, textSize = 5,
                        showPassword = false, showProfile = false, showDuration = false,
                        showPoint = false, showPortal = false, footer = "", titleSize = 6,
                        grid = "7x10", cutMarks = true, showSerial = true, priceBadge = true
                    ),
                    "Opérateur 77/page" to TicketVisualDesign(
                        accent = "#0F766E", secondary = "#14B8A6", codeSize = 11, textSize = 5,
                        showPassword = false, showProfile = false, showValidity = true,
                        showDuration = false, showPoint = false, showPortal = false,
                        footer = "", titleSize = 6, grid = "7x11", cutMarks = true, priceBadge = true
                    ),
                    "Opérateur 80/page" to TicketVisualDesign(
                        accent = "#111827", secondary = "#374151", codeSize = 10, textSize = 5,
                        gradient = false, showPassword = false, showProfile = false,
                        showDuration = false, showPoint = false, showPortal = false, footer = "",
                        titleSize = 6, grid = "8x10", cutMarks = true, priceBadge = true,
                        securityPattern = true
                    ),
                    "Essentiel" to TicketVisualDesign(),
                    "Bande latérale" to TicketVisualDesign(
                        accent = "#047857", background = "#F0FDF4", codeSize = 13, textSize = 6,
                        widthMm = 48, paddingMm = 1, showPassword = false,
                        showProfile = false, showPoint = false, showPortal = false,
                        footer = "", layout = "band", showQr = true, titleSize = 8
                    ),
                    "Compact QR" to TicketVisualDesign(
                        accent = "#1D4ED8", codeSize = 12, textSize = 6, widthMm = 45,
                        paddingMm = 1, showPassword = false,
                        showPoint = false, showPortal = false, footer = "",
                        layout = "compact", showQr = true, titleSize = 8
                    ),
                    "Minimal" to TicketVisualDesign(
                        accent = "#0891B2", layout = "minimal", gradient = false,
                        showPassword = false
                    ),
                    "Prestige" to TicketVisualDesign(
                        accent = "#B58A37", background = "#111827", ink = "#F9FAFB",
                        gradient = false, layout = "premium", showQr = true
                    ),
                    "Reçu thermique" to TicketVisualDesign(
                        accent = "#111111", paper = thermal, codeSize = 18, textSize = 8,
                        gradient = false, layout = "receipt", showQr = true
                    ),
                    "Coupon" to TicketVisualDesign(
                        accent = "#C2410C", background = "#FFF7ED", codeSize = 22, textSize = 7,
                        widthMm = 90, paddingMm = 2, showPassword = false,
                        layout = "band", showQr = true
                    ),
                    "Économie d’encre" to TicketVisualDesign(
                        accent = "#222222", codeSize = 14, textSize = 6, widthMm = 45,
                        paddingMm = 1, borderStyle = "dashed", gradient = false,
                        showPassword = false, showPoint = false, footer = "",
                        layout = "minimal", titleSize = 8
                    )
                )
            }

        /** Couleur de texte lisible calculée selon la luminance pondérée Rec. 601. */
        fun contrast(hex: String): String {
            // The whole string must be # followed by exactly six hex digits; anything else,
            // including the empty string, gets white.
            if (!hex.matches(Regex("#[0-9a-fA-F]{6}"))) return "#FFFFFF"
            // Parsed as a Long so the shifts and masks below work on plain non-negative values.
            val color = hex.substring(1).toLong(16)
            val red = (color shr 16) and 0xFF
            val green = (color shr 8) and 0xFF
            val blue = color and 0xFF
            // Weighted sum divided by 1000 with integer division. #0052D4 gives (0·299 + 82·587 +
            // 212·114) / 1000 = 72, so white text. #E9C46A gives 196803 / 1000 = 196 > 160, so
            // dark #101828.
            return if ((red * 299 + green * 587 + blue * 114) / 1000 > 160) "#101828" else "#FFFFFF"
        }
    }

    // Gate used by html() and parse(). All four colours must be #RRGGBB, the sizes must stay in
    // their ranges, and only A4 paper may use a grid. phone allows digits and " +-./()".
    // Char.isDigit accepts any Unicode decimal digit, not only ASCII.
    fun valid(): Boolean =
        listOf(accent, secondary, background, ink).all { it.matches(Regex("#[0-9a-fA-F]{6}")) } &&
            radius in 0..24 && codeSize in 8..36 && textSize in 5..14 && widthMm in 28..100 &&
            paddingMm in 0..6 && alignment in setOf("left", "center", "right") &&
            borderStyle in setOf("solid", "dashed", "dotted", "none") &&
            font in setOf("sans-serif", "serif", "monospace") &&
            codeFont in setOf("sans-serif", "serif", "monospace") &&
            layout in setOf("classic", "band", "compact", "minimal", "premium", "receipt", "portal", "portal-light", "classic-premium", "clean-premium") &&
            qrSizeMm in 10..25 && titleSize in 6..20 && codeLabel.length <= 50 && footer.length <= 160 &&
            (grid == "free" || grid in GRIDS) && (grid == "free" || paper == VoucherPaper.A4) &&
            watermark.length <= 24 && instructions.length <= 140 && supportLine.length <= 60 &&
            codeSpacing in 0..4 && lang in TicketLabels.languages &&
            phone.length <= 24 && phone.all { it.isDigit() || it in " +-./()" }
}

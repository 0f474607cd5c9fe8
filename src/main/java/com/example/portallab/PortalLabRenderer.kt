/*
 * Turns a PortalProject into the HTML pages, stylesheet and support files of a MikroTik hotspot
 * portal. It can render an in-app preview with sample values or an exportable folder that uses
 * router placeholders. A private Ctx carries the preview flag, the simulated State and the
 * project. blockHtml, loginForm and tariffsHtml build fragments, which loginPage and shell wrap
 * into full pages through doc. page dispatches by file name and preview picks a page for each
 * State. files renders every page with preview off, adds the other files and a SHA-256 manifest in
 * insertion order, and zip writes that map under one folder.
 */
package com.example.portallab

import com.example.util.HotspotPortal
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rendu HTML PHARE et MOBILE du projet. Aucun CDN, aucune police distante,
 * aucun script externe.
 *
 * Toutes les valeurs saisies passent par [esc]. Les variables Mikrotik
 * connues deviennent `$(...)` dans l'export réel et des valeurs factices
 * dans l'aperçu.
 */
object PortalLabRenderer {

    /**
     * Simulated portal situations. Each label is printed in the preview banner by doc, and preview
     * maps each state to the page that shows it.
     */
    enum class State(val label: String) {
        WELCOME("Accueil"), ERROR("Code refusé"), CONNECTED("Connexion réussie"),
        STATUS("Statut"), LOGOUT("Déconnexion"),
    }

    /**
     * Contexte de rendu. [preview] = vrai : valeurs factices, blocs
     * conditionnels résolus par l'état simulé. [preview] = faux : `$(...)`
     * et conditions `$(if ...)` réelles pour MikroTik.
     */
    private class Ctx(val preview: Boolean, val state: State, val project: PortalProject) {
        /**
         * In export, returns the literal MikroTik placeholder "$(name)" for the router to fill. In
         * preview, returns a fixed sample for the eight names listed. Any other name, such as the
         * link-* names used as hrefs and form actions, yields "#", so preview links stay on the
         * page.
         */
        fun variable(name: String): String = if (!preview) "$($name)" else when (name) {
            "error" -> "Code invalide ou expiré."
            "username" -> "K7A2C9"
            "uptime" -> "12m30s"
            "bytes-in-nice" -> "18.4 MiB"
            "bytes-out-nice" -> "2.1 MiB"
            "session-time-left" -> "47m30s"
            "mac" -> "AA:BB:CC:11:22:33"
            "ip" -> "10.5.50.23"
            else -> "#"
        }
        /**
         * Wraps inner in a MikroTik $(if c)...$(endif) block for export. In preview the condition
         * is decided locally: "error" shows inner only in the ERROR state, the trial condition
         * follows project.rules.showTrial, and any other condition text drops inner entirely.
         */
        fun cond(c: String, inner: String): String {
            if (!preview) return "$(if $c)$inner$(endif)"
            return when (c) {
                "error" -> if (state == State.ERROR) inner else ""
                "trial == 'yes'" -> if (project.rules.showTrial) inner else ""
                else -> ""
            }
        }
    }

    /**
     * '$' becomes "&#36;" so typed text can never form a MikroTik "$(...)" variable or "$(if ...)"
     * block in the exported page. Only code in this object emits real "$(".
     */
    fun esc(s: String): String = buildString {
        // Example: "Prix 5$ <b>" becomes "Prix 5&#36; &lt;b&gt;". Characters other than the six
        // listed are copied unchanged, and an empty string gives an empty string.
        for (ch in s) append(when (ch) {
            '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"
            '\'' -> "&#39;"; '$' -> "&#36;"; else -> ch
        })
    }

    /**
     * Matches {{name}}, where name is lowercase letters and underscores, with optional spaces
     * inside the braces, e.g. "{{ wifi_name }}". esc leaves braces untouched, so the pattern still
     * matches after resolve has escaped the text.
     */
    private val VAR = Regex("""\{\{\s*([a-z_]+)\s*\}\}""")

    /** Échappe le texte puis remplace les {{variable}} connues par leur valeur échappée. */
    fun resolve(text: String, vars: Map<String, String>): String = esc(text).replace(VAR) {
        // Unknown names keep their original text, which was already escaped with the rest of the
        // input. A known value is escaped on its own because it is inserted after escaping.
        // Example: "{{wifi_name}}" with value "A&B" becomes "A&amp;B".
        vars[it.groupValues[1]]?.let { v -> esc(v) } ?: it.value
    }

    // ---- Couleur de contenu sur fond de couleur donnée ----

    private fun lum(hex: String): Double {
        // Parses the hex digits after an optional '#'. A non-hex string throws here, and onColor
        // turns that into white text.
        val v = hex.removePrefix("#").toLong(16)
        fun c(x: Long): Double {
            val n = x / 255.0
            // Scales one 0..255 channel to 0..1 and linearizes it. Values up to 0.03928 are
            // divided by 12.92; larger ones use the sRGB 2.4 power curve.
            return if (n <= 0.03928) n / 12.92 else Math.pow((n + 0.055) / 1.055, 2.4)
        }
        // Weights the linear red, green and blue channels, taken from bits 16-23, 8-15 and 0-7,
        // into a relative luminance between 0.0 and 1.0.
        return 0.2126 * c((v shr 16) and 0xFF) + 0.7152 * c((v shr 8) and 0xFF) +
            0.0722 * c(v and 0xFF)
    }

    /** Texte lisible sur cette couleur de fond : clair ou foncé. */
    fun onColor(hex: String): String = runCatching {
        // Light backgrounds get near-black text and others get white. Example: "#808080" has a
        // luminance of about 0.216, below 0.42, so it gives "#FFFFFF"; "#FFFFFF" gives 1.0 and so
        // "#111111". Any parse failure also falls back to "#FFFFFF".
        if (lum(hex) > 0.42) "#111111" else "#FFFFFF"
    }.getOrDefault("#FFFFFF")

    // ---- CSS généré ----

    fun css(p: PortalProject): String {
        val th = p.theme
        // An unknown font key falls back to the "system" entry. getValue throws if FONTS has no
        // "system" key either.
        val font = PortalProject.FONTS[th.font] ?: PortalProject.FONTS.getValue("system")
        val isGlass = th.layout == "glass"
        // The body gradient applies only to the glass and neon layouts; the band layout uses the
        // gradient on its band instead. The background-color written below stays as a solid
        // fallback.
        val bodyBg = if (th.gradient && th.layout in setOf("glass", "neon"))
            "linear-gradient(160deg,${th.background},${th.gradientTo})" else th.background
        // One value drives both the wrap's top padding and the card padding: 12px when compact,
        // else 18px.
        val pad = if (th.compact) 12 else 18
        return buildString {
            // Theme colours and radius become CSS custom properties. Later rules read them, and
            // the auto dark-mode query overrides some of them in one place.
            appendLine(":root{--p:${th.primary};--a:${th.accent};--bg:${th.background};" +
                "--s:${th.surface};--t:${th.text};--m:${th.muted};--r:${th.radius}px}")
            appendLine("*{box-sizing:border-box}html,body{margin:0;padding:0}")
            appendLine("body{font-family:$font;background:$bodyBg;background-color:${th.background};" +
                "color:var(--t);line-height:1.45;-webkit-text-size-adjust:100%;min-height:100vh}")
            appendLine(".wrap{max-width:440px;margin:0 auto;padding:${pad}px 14px 28px}")
            appendLine(".blk{margin:${if (th.compact) 8 else 12}px 0}" +
                ".start{text-align:start}.center{text-align:center}.end{text-align:end}")
            // Glass cards use a semi-transparent white so the gradient body shows through. Other
            // layouts use the surface colour.
            val cardBg = if (isGlass) "rgba(255,255,255,.78)" else "var(--s)"
            val cardBorder = when (th.layout) {
                "ticket" -> "2px dashed var(--m)"
                "neon" -> "1px solid var(--p)"
                else -> "1px solid rgba(127,127,127,.14)"
            }
            val cardShadow = when (th.layout) { "neon" -> "0 0 16px rgba(0,0,0,.35)"
                "ticket" -> "none"; else -> "0 6px 18px rgba(16,24,40,.08)" }
            appendLine(".card{background:$cardBg;border:$cardBorder;border-radius:var(--r);" +
                "padding:${pad}px;box-shadow:$cardShadow}")
            appendLine("h1{font-size:${if (th.compact) "1.3" else "1.55"}rem;line-height:1.2;margin:0 0 6px}" +
                "h2{font-size:1.05rem;margin:0 0 10px}p{margin:0 0 8px}")
            appendLine(".muted{color:var(--m)}.logo img{max-height:64px;max-width:70%;display:inline-block;margin-bottom:6px}")
            // Text on accent-coloured and primary-coloured areas (badge, tag, promo, button) is
            // chosen by onColor from the raw theme hex when the stylesheet is generated.
            appendLine(".badge{display:inline-block;padding:4px 12px;border-radius:99px;background:var(--a);" +
                "color:${onColor(th.accent)};font-size:.85rem;font-weight:700}")
            appendLine("label{display:block;font-size:.85rem;color:var(--m);margin:8px 0 4px;text-align:start}")
            appendLine("input{width:100%;padding:14px;border:1.5px solid rgba(127,127,127,.45);" +
                "border-radius:calc(var(--r)*.7);font-size:1.15rem;background:#fff;color:#111;" +
                "text-align:center;letter-spacing:.06em}")
            appendLine("input:focus{outline:2px solid var(--p);border-color:var(--p)}")
            appendLine(".btn{display:block;width:100%;padding:14px;margin-top:12px;border:0;" +
                "border-radius:calc(var(--r)*.7);background:var(--p);color:${onColor(th.primary)};" +
                "font-weight:700;font-size:1.05rem;text-decoration:none;text-align:center;cursor:pointer}")
            appendLine(".btn.ghost{background:transparent;color:var(--p);border:1.5px solid var(--p)}")
            appendLine(".err{background:#FDECEC;color:#9B1C1C;border-radius:10px;padding:10px;" +
                "margin-bottom:10px;font-weight:600}")
            appendLine(".ok{background:#E7F7EE;color:#14532D;border-radius:10px;padding:10px;" +
                "margin-bottom:10px;font-weight:600}")
            appendLine(".tariffs.cards{display:grid;grid-template-columns:1fr 1fr;gap:10px}")
            appendLine(".tcard{border:1.5px solid rgba(127,127,127,.22);border-radius:calc(var(--r)*.8);" +
                "padding:12px;text-align:center;position:relative}")
            appendLine(".tcard .tag{position:absolute;top:-9px;left:50%;transform:translateX(-50%);" +
                "background:var(--a);color:${onColor(th.accent)};font-size:.7rem;font-weight:700;" +
                "padding:1px 8px;border-radius:99px;white-space:nowrap}")
            appendLine(".price{font-size:1.2rem;font-weight:800;color:var(--p)}" +
                ".tname{font-weight:700}.small{font-size:.8rem;color:var(--m)}")
            appendLine(".tlist .row{display:flex;justify-content:space-between;gap:8px;padding:10px 0;" +
                "border-bottom:1px solid rgba(127,127,127,.2);text-align:start}")
            appendLine("table{width:100%;border-collapse:collapse;font-size:.92rem}" +
                "td,th{padding:8px 6px;border-bottom:1px solid rgba(127,127,127,.2);text-align:start}" +
                "th{color:var(--m);font-weight:600}td:last-child{white-space:nowrap}")
            appendLine(".promo{background:var(--a);color:${onColor(th.accent)};border-radius:var(--r);" +
                "padding:12px;font-weight:700}")
            appendLine(".steps{display:flex;gap:8px}.steps div{flex:1;padding:10px 4px;border-radius:" +
                "calc(var(--r)*.6);background:rgba(127,127,127,.08);font-size:.85rem}" +
                ".steps b{display:block;color:var(--p);font-size:1.1rem}")
            appendLine(".contact a{color:var(--p);font-weight:700;text-decoration:none}")
            appendLine(".foot{font-size:.8rem;color:var(--m);text-align:center;margin-top:18px}")
            appendLine(".kv{display:flex;justify-content:space-between;padding:8px 0;" +
                "border-bottom:1px solid rgba(127,127,127,.18)}")
            // Styles the sticky banner that doc adds only to preview pages.
            appendLine(".sim{position:sticky;top:0;background:#111;color:#fff;font:600 11px system-ui," +
                "sans-serif;text-align:center;padding:4px;z-index:9;opacity:.9}")
            // Disposition bande : entête distinct de couleur primaire.
            if (th.layout == "band") {
                val band = if (th.gradient) "linear-gradient(135deg,${th.primary},${th.gradientTo})"
                else th.primary
                // .band+.wrap pulls the following wrap up by 34px, so the first card overlaps the
                // band's 46px bottom padding. This needs the band element to be followed directly
                // by the wrap, which is how loginPage and shell emit it.
                append(".band{background:$band;color:${onColor(th.primary)};padding:26px 16px 46px;" +
                    "border-radius:0 0 var(--r) var(--r)}.band .muted{color:inherit;opacity:.85}" +
                    ".band+.wrap{margin-top:-34px}")
            }
            // Disposition split : 2 colonnes à partir de 640px.
            if (th.layout == "split") {
                append("@media (min-width:640px){.wrap{max-width:860px}" +
                    ".cols{display:grid;grid-template-columns:1fr 1fr;gap:14px;align-items:start}}")
            }
            // Mode auto : sombre automatique.
            if (th.mode == "auto") {
                // In auto mode, a dark system theme overrides the background, surface, text and
                // muted variables. Primary and accent keep their theme values.
                append("@media (prefers-color-scheme:dark){:root{--bg:#0F1115;--s:#181B21;" +
                    "--t:#ECEFF4;--m:#A0A8B5}body{background:#0F1115}}")
            }
            // The layout-specific rules above are written with append, so this newline ends the
            // last line of the stylesheet.
            appendLine()
        }
    }

    // ---- Blocs ----

    private fun visible(s: String): Boolean = s.replace(Regex("<[^>]+>"), "").isNotBlank()

    /**
     * Renders the qualifying tariffs in one of three styles. Returns an empty string when no
     * tariff qualifies, and blockHtml then drops the whole tariffs card.
     */
    private fun tariffsHtml(project: PortalProject, vars: Map<String, String>): String {
        // Only visible tariffs with a non-blank name and a price above zero are shown; a free or
        // unnamed tariff is skipped.
        val list = project.tariffs.filter { it.visible && it.name.isNotBlank() && it.price > 0 }
        if (list.isEmpty()) return ""
        // "list" gives name/detail rows and "table" gives a three-column table with the badge
        // beside the name. Any other value falls back to the two-column card grid, with the badge
        // as a tag plus the description. Names, currencies, badges and descriptions are escaped;
        // the price is inserted as is.
        return when (project.rules.tariffStyle) {
            "list" -> list.joinToString("", prefix = "<div class=\"tlist\">", postfix = "</div>") { t ->
                "<div class=\"row\"><div><div class=\"tname\">${esc(t.name)}</div>" +
                    "<div class=\"small\">${tariffDetail(t)}</div></div>" +
                    "<div class=\"price\">${t.price} ${esc(t.currency)}</div></div>"
            }
            "table" -> "<table><tr><th>Forfait</th><th>Durée</th><th>Prix</th></tr>" +
                list.joinToString("") { t ->
                    "<tr><td>${esc(t.name)}${if (t.badge.isNotBlank())
                        " <span class=\"badge\">${esc(t.badge)}</span>" else ""}</td>" +
                        "<td>${tariffDetail(t)}</td>" +
                        "<td><b>${t.price} ${esc(t.currency)}</b></td></tr>"
                } + "</table>"
            else -> list.joinToString("", prefix = "<div class=\"tariffs cards\">", postfix = "</div>") { t ->
                val tag = if (t.badge.isNotBlank()) "<span class=\"tag\">${esc(t.badge)}</span>" else ""
                "<div class=\"tcard\">$tag<div class=\"tname\">${esc(t.name)}</div>" +
                    "<div class=\"price\">${t.price} ${esc(t.currency)}</div>" +
                    "<div class=\"small\">${tariffDetail(t)}</div>" +
                    (if (t.description.isNotBlank()) "<div class=\"small\">${esc(t.description)}</div>" else "") +
                    "</div>"
            }
        }
    }

    /**
     * Joins the non-blank duration, validity, data and speed fields, each escaped, with a middle
     * dot. Example: "1h", "", "5 Go", "" gives "1h · 5 Go". All four blank gives an empty string.
     */
    private fun tariffDetail(t: LabTariff): String =
        listOf(t.duration, t.validity, t.data, t.speed).filter { it.isNotBlank() }
            .joinToString(" · ") { esc(it) }

    /**
     * Turns one block into HTML. Returns an empty string when the block is hidden, has an unknown
     * type, or lacks the text its type needs. Text checks go through visible, which ignores
     * anything shaped like a tag, so whitespace-only text counts as missing.
     */
    private fun blockHtml(c: Ctx, b: LabBlock, vars: Map<String, String>): String {
        if (!b.visible) return ""
        val p = b.props
        // Every text property is read through resolve, so it arrives escaped with known
        // {{variables}} filled in. A missing property becomes an empty string.
        fun prop(k: String): String = resolve(p[k].orEmpty(), vars)
        val align = b.align
        return when (b.type) {
            "logo" -> {
                // The logo uses the fixed path assets/logo.png. doc replaces this exact src string
                // with a data URI in preview.
                val logo = if (c.project.hasLogo) "<img src=\"assets/logo.png\" alt=\"\">" else ""
                val title = prop("title"); val sub = prop("subtitle")
                // The logo block disappears only when there is no logo and both title and subtitle
                // are empty.
                if (logo.isEmpty() && !visible(title) && !visible(sub)) ""
                else "<div class=\"blk $align logo\">$logo" +
                    (if (visible(title)) "<h1>$title</h1>" else "") +
                    (if (visible(sub)) "<p class=\"muted\">$sub</p>" else "") + "</div>"
            }
            "hero" -> {
                val title = prop("title"); val sub = prop("subtitle")
                if (!visible(title) && !visible(sub)) ""
                else "<div class=\"blk $align\">" +
                    (if (visible(title)) "<h1>$title</h1>" else "") +
                    (if (visible(sub)) "<p class=\"muted\">$sub</p>" else "") + "</div>"
            }
            "info" -> {
                val text = prop("text"); val title = prop("title")
                if (!visible(text)) "" else
                "<div class=\"blk $align card\">" +
                    (if (visible(title)) "<h2>$title</h2>" else "") + "<p>$text</p></div>"
            }
            "offer" -> {
                // Unlike info, the offer title is printed even when empty, as long as the text is
                // present.
                val text = prop("text"); if (!visible(text)) "" else
                "<div class=\"blk $align card\"><h2>${prop("title")}</h2><p>$text</p></div>"
            }
            "status" -> { val t = prop("text"); if (!visible(t)) "" else
                "<div class=\"blk $align\"><span class=\"badge\">● $t</span></div>" }
            "bonus" -> { val t = prop("text"); if (!c.project.rules.bonusEnabled || !visible(t)) "" else
                "<div class=\"blk $align\"><span class=\"badge\">$t</span></div>" }
            "spacer" -> {
                // A missing or non-numeric size gives 16px. The value is clamped to 4..80, so
                // "200" becomes 80 and "1" becomes 4.
                val px = p["size"]?.toIntOrNull() ?: 16
                "<div style=\"height:${px.coerceIn(4, 80)}px\"></div>"
            }
            "tariffs" -> tariffsHtml(c.project, vars).takeIf { it.isNotEmpty() }?.let {
                "<div class=\"blk $align card\"><h2>${prop("title")}</h2>$it</div>"
            } ?: ""
            "promo" -> { val t = prop("text"); if (!visible(t)) "" else
                "<div class=\"blk $align promo\">$t</div>" }
            "steps" ->
                "<div class=\"blk $align card\"><h2>${prop("title")}</h2>" +
                    "<div class=\"steps\"><div><b>1</b>${prop("s1")}</div>" +
                    "<div><b>2</b>${prop("s2")}</div><div><b>3</b>${prop("s3")}</div></div></div>"
            "login" -> "<div class=\"blk $align card\">${loginForm(c, b, vars)}</div>"
            "terms" -> {
                val url = vars["terms_url"].orEmpty()
                val href = url.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                val text = prop("text"); if (!visible(text)) "" else
                "<div class=\"blk $align small\">" +
                    (if (href != null) "<a href=\"${esc(href)}\">$text</a>" else text) + "</div>"
            }
            "footer" -> { val t = prop("text"); if (!visible(t)) "" else
                "<div class=\"foot\">$t</div>" }
            "contact" -> {
                // The contact card needs a phone or a WhatsApp value. The tel: link keeps only
                // digits and '+' from the escaped phone, so "+33 6 12" becomes "tel:+33612", while
                // the visible text keeps the spaces.
                val phone = prop("phone"); val whatsapp = prop("whatsapp")
                if (!visible(phone) && !visible(whatsapp)) ""
                else "<div class=\"blk $align card contact\"><h2>${prop("title")}</h2>" +
                    (if (visible(phone)) "<p>Téléphone : <a href=\"tel:${phone.filter { it.isDigit() || it=='+' }}\">${phone}</a></p>" else "") +
                    (if (visible(whatsapp)) "<p>WhatsApp : <b>$whatsapp</b></p>" else "") + "</div>"
            }
            else -> ""
        }
    }

    /**
     * Builds the login card. In export it contains a hidden CHAP form and script, the error box,
     * the main form, the optional trial link and an optional hint. In preview, onsubmit returns
     * false, so the form never posts.
     */
    private fun loginForm(c: Ctx, b: LabBlock, vars: Map<String, String>): String {
        val p = b.props
        val codeMode = c.project.rules.loginMode == "code"
        // Export posts to the router's $(link-login-only); preview posts to "#".
        val action = if (c.preview) "#" else c.variable("link-login-only")
        // The error box sits inside the "error" condition. It shows when the router reports an
        // error, or in preview only for the ERROR state.
        val error = c.cond("error", "<div class=\"err\" role=\"alert\">${c.variable("error")}</div>")
        // The trial link's username is "T-" followed by the device MAC, filled in by the router.
        // "&amp;" is the HTML-escaped form of the query separator.
        val trial = c.cond("trial == 'yes'",
            "<a class=\"btn ghost\" href=\"${if (!c.preview) "\$(link-login-only)?dst=\$(link-orig-esc)&amp;username=T-\$(mac-esc)" else "#"}\">Essai gratuit</a>")
        // CHAP : bloc réel seulement ; l'aperçu montre seulement le champ.
        val chap = if (c.preview) "" else
            "\$(if chap-id)<form name=\"sendin\" action=\"${c.variable("link-login-only")}\" method=\"post\" style=\"display:none\">" +
            "<input type=\"hidden\" name=\"username\"><input type=\"hidden\" name=\"password\">" +
            "<input type=\"hidden\" name=\"dst\" value=\"${c.variable("link-orig")}\">" +
            "<input type=\"hidden\" name=\"popup\" value=\"true\"></form>" +
            "<script src=\"md5.js\"></script>\$(endif)" +
            "<script>function nimboLogin(){var f=document.login;" +
            (if (codeMode) "f.password.value=f.username.value;" else "") +
            "\$(if chap-id)document.sendin.username.value=f.username.value;" +
            "document.sendin.password.value=hexMD5('\$(chap-id)'+f.password.value+'\$(chap-challenge)');" +
            "document.sendin.submit();return false;\$(endif)return true;}</script>"
        // Code mode shows one field named username plus a hidden password field, which nimboLogin
        // fills with the same code. Otherwise separate username and password fields are shown. In
        // export the username field is prefilled with $(username); the code label comes from the
        // block title, or "Code" when blank.
        val fields = if (codeMode) {
            val label = resolve(p["title"].orEmpty(), vars).ifBlank { "Code" }
            val value = if (c.preview) "" else c.variable("username")
            "<label for=\"u\">$label</label><input id=\"u\" name=\"username\" type=\"text\" " +
                "inputmode=\"text\" autocomplete=\"off\" autocapitalize=\"characters\" " +
                "spellcheck=\"false\" placeholder=\"••••••\" value=\"$value\" required>" +
                "<input type=\"hidden\" name=\"password\">"
        } else {
            "<label for=\"u\">Identifiant</label><input id=\"u\" name=\"username\" type=\"text\" " +
                "autocomplete=\"username\" value=\"${if (c.preview) "" else c.variable("username")}\" required>" +
                "<label for=\"pw\">Mot de passe</label><input id=\"pw\" name=\"password\" type=\"password\" " +
                "autocomplete=\"current-password\" required>"
        }
        // The hidden sendin form and the script come before the login form. With chap-id set,
        // nimboLogin copies the username, sends hexMD5(chap-id + password + chap-challenge) as the
        // password through sendin, and returns false to cancel the main form. Without CHAP it
        // returns true and the main form posts directly.
        return chap + error +
            "<form name=\"login\" action=\"$action\" method=\"post\" onsubmit=\"" +
            "${if (c.preview) "return false" else "return nimboLogin()"}\">" +
            "<input type=\"hidden\" name=\"dst\" value=\"${if (c.preview) "" else c.variable("link-orig")}\">" +
            "<input type=\"hidden\" name=\"popup\" value=\"true\">" + fields +
            "<button class=\"btn\" type=\"submit\">${resolve(p["button"].orEmpty(), vars).ifBlank { "Se connecter" }}</button></form>" +
            trial +
            (resolve(p["hint"].orEmpty(), vars).takeIf { it.isNotBlank() }
                ?.let { "<p class=\"small\" style=\"margin-top:10px\">$it</p>" } ?: "")
    }

    // ---- Mise en page ----

    private fun doc(
        c: Ctx, title: String, body: String, assets: Map<String, ByteArray>,
        extraHead: String = "",
    ): String {
        // Preview pages embed the output of css() in a style tag. Exported pages link
        // assets/style.css, which files writes from the same function.
        val css = if (c.preview) "<style>${css(c.project)}</style>"
        else "<link rel=\"stylesheet\" href=\"assets/style.css\">"
        val html = StringBuilder().apply {
            append("<!doctype html><html")
            // The rtl rule switches the whole page to right-to-left with lang="ar"; otherwise the
            // page is marked French. The start and end alignment classes follow the page
            // direction.
            append(if (c.project.rules.rtl) " dir=\"rtl\" lang=\"ar\"" else " lang=\"fr\"")
            append("><head><meta charset=\"utf-8\"><meta name=\"viewport\" ")
            append("content=\"width=device-width,initial-scale=1\"><meta http-equiv=\"pragma\" ")
            append("content=\"no-cache\"><meta http-equiv=\"expires\" content=\"-1\">")
            append("<title>${esc(title)}</title>")
            append(extraHead).append(css).append("</head><body>")
            // Only preview pages get the sticky simulation banner naming the simulated state.
            if (c.preview) append(
                "<div class=\"sim\">SIMULATION — ${esc(c.state.label)} (aperçu, aucune connexion réelle)</div>",
            )
            append(body)
            append("</body></html>")
        }.toString()
        // Aperçu seulement : logo inliné (data URI). Le fichier exporté
        // référence assets/logo.png.
        return if (c.preview && c.project.hasLogo) {
            // If hasLogo is set but the map has no assets/logo.png bytes, uri is null and the HTML
            // keeps the relative path.
            val uri = assets["assets/logo.png"]?.let {
                "data:image/png;base64," + Base64.getEncoder().encodeToString(it)
            }
            if (uri != null) html.replace("src=\"assets/logo.png\"", "src=\"$uri\"") else html
        } else html
    }

    /**
     * Lays out the alogin, status, error and logout pages. It places a header taken from the
     * project, a centred card holding inner, then the footer and contact blocks.
     */
    private fun shell(c: Ctx, vars: Map<String, String>, title: String, inner: String,
                      assets: Map<String, ByteArray>, extraHead: String = ""): String {
        val th = c.project.theme
        // The header is the first visible logo block or, if there is none, the first visible hero
        // block.
        val firstBlock = c.project.blocks.firstOrNull { it.type == "logo" && it.visible }
            ?: c.project.blocks.firstOrNull { it.type == "hero" && it.visible }
        // When no such block exists or it renders empty, the header is a centred heading with
        // wifi_name, or "Wi-Fi" when that is blank.
        val head = firstBlock?.let { blockHtml(c, it, vars) }.orEmpty().ifBlank {
            "<div class=\"blk center\"><h1>${esc(vars["wifi_name"].orEmpty().ifBlank { "Wi-Fi" })}</h1></div>"
        }
        // Bandeau : l'entête passe dans le bandeau coloré.
        val headHtml = if (th.layout == "band") "<div class=\"band\">$head</div>" else head
        // All visible footer and contact blocks are appended after the card, in project order.
        val footer = c.project.blocks
            .filter { it.visible && (it.type == "footer" || it.type == "contact") }
            .joinToString("") { blockHtml(c, it, vars) }
        // In band layout the header sits before and outside the wrap, matching the .band+.wrap CSS
        // rule. In other layouts it goes inside the wrap.
        val body = if (th.layout == "band")
            "$headHtml<div class=\"wrap\"><div class=\"blk card center\">$inner</div>$footer</div>"
        else "<div class=\"wrap\">$headHtml<div class=\"blk card center\">$inner</div>$footer</div>"
        return doc(c, title, body, assets, extraHead)
    }

    /**
     * La page d'accueil : tous les blocs visibles avec la disposition du
     * thème (split : deux colonnes, band : blocs d'entête dans un bandeau
     * coloré).
     */
    fun loginPage(
        p: PortalProject, assets: Map<String, ByteArray>, preview: Boolean, state: State = State.WELCOME,
    ): String {
        // Ctx carries the state, so the error and trial conditions resolve in preview. vars is
        // computed once and shared by every block.
        val c = Ctx(preview, state, p)
        val vars = p.variables()
        val visible = p.blocks.filter { it.visible }
        // In band layout, the leading run of logo, hero and status blocks goes into the band.
        // Example: logo, status, login, hero gives a band of logo and status, and the later hero
        // stays in the body because takeWhile stops at login.
        val head = if (p.theme.layout == "band") {
            val headTypes = setOf("logo", "hero", "status")
            visible.takeWhile { it.type in headTypes }
        } else emptyList()
        // head is a prefix of visible, so dropping its size leaves exactly the remaining blocks.
        val blocks = visible.drop(head.size)
        var inner = blocks.joinToString("") { blockHtml(c, it, vars) }
        // Split example: hero, info, login, tariffs, footer gives a left column of hero, info,
        // login and a right column of tariffs, footer. Every login block goes left, even one
        // placed later. With no login block, all blocks land in the left column.
        if (p.theme.layout == "split") {
            // Colonne gauche : blocs jusqu'au formulaire inclus ; colonne droite : le reste.
            val leftTypes = blocks.takeWhile { it.type != "login" }
            val form = blocks.filter { it.type == "login" }
            val left = leftTypes + form
            // Blocks are matched with in, so the right column holds every block not already on the
            // left.
            val right = blocks.filter { it !in left }
            val l = left.joinToString("") { blockHtml(c, it, vars) }
            val r = right.joinToString("") { blockHtml(c, it, vars) }
            inner = "<div class=\"cols\"><div>$l</div><div>$r</div></div>"
        }
        // head is non-empty only in band layout. The band is then followed directly by the wrap,
        // so the negative-margin rule applies.
        val body = if (head.isNotEmpty()) {
            val bandHtml = head.joinToString("") { blockHtml(c, it, vars) }
            "<div class=\"band\">$bandHtml</div><div class=\"wrap\">$inner</div>"
        } else "<div class=\"wrap\">$inner</div>"
        // The page title is wifi_name from the project variables, or the project name when that is
        // blank; doc escapes it.
        val title = vars["wifi_name"].orEmpty().ifBlank { p.name }
        return doc(c, title, body, assets)
    }

    /** Une des pages HTML du portail. [preview] = aperçu (données simulées). */
    fun page(
        p: PortalProject, name: String, assets: Map<String, ByteArray>, preview: Boolean,
        state: State = State.WELCOME,
    ): String {
        // Renders a portal page by file name, passing preview and state to Ctx. status.html also
        // gets a $(if refresh-timeout) meta refresh, in export only.
        val c = Ctx(preview, state, p)
        val vars = p.variables()
        // login.html goes to loginPage, while alogin, status, error and logout go through shell.
        // redirect.html and rlogin.html are fixed pages that contain the literal $(link-redirect)
        // even in preview. Any other name throws IllegalStateException from error().
        return when (name) {
            "login.html" -> loginPage(p, assets, preview, state)
            "alogin.html" -> shell(c, vars, "Connexion réussie",
                "<div class=\"ok\">Vous êtes connecté.</div>" +
                "<p>Bonne navigation sur ${esc(vars["wifi_name"].orEmpty().ifBlank { "notre Wi-Fi" })}.</p>" +
                "<a class=\"btn\" href=\"${c.variable("link-orig")}\">Continuer</a>" +
                "<a class=\"btn ghost\" href=\"${c.variable("link-status")}\">Voir ma session</a>", assets)
            "status.html" -> shell(c, vars, "Ma session",
                "<h2>Ma session</h2>" +
                "<div class=\"kv\"><span>Code</span><b>${c.variable("username")}</b></div>" +
                "<div class=\"kv\"><span>Connecté depuis</span><b>${c.variable("uptime")}</b></div>" +
                "<div class=\"kv\"><span>Temps restant</span><b>${c.variable("session-time-left")}</b></div>" +
                "<div class=\"kv\"><span>Reçu / envoyé</span><b>${c.variable("bytes-in-nice")} / ${c.variable("bytes-out-nice")}</b></div>" +
                "<form action=\"${c.variable("link-logout")}\" name=\"logout\" method=\"post\"><input type=\"hidden\" name=\"erase-cookie\" value=\"on\"><button class=\"btn\" type=\"submit\">Se déconnecter</button></form>",
                assets,
                if (!preview) "\$(if refresh-timeout)<meta http-equiv=\"refresh\" content=\"\$(refresh-timeout-secs)\">\$(endif)" else "",
            )
            "error.html" -> shell(c, vars, "Connexion impossible",
                "<div class=\"err\" role=\"alert\">${c.variable("error")}</div>" +
                "<a class=\"btn\" href=\"${c.variable("link-login")}\">Réessayer</a>", assets)
            "logout.html" -> shell(c, vars, "À bientôt",
                "<h2>Vous êtes déconnecté</h2>" +
                "<div class=\"kv\"><span>Code</span><b>${c.variable("username")}</b></div>" +
                "<div class=\"kv\"><span>Durée</span><b>${c.variable("uptime")}</b></div>" +
                "<a class=\"btn\" href=\"${c.variable("link-login")}\">Me reconnecter</a>", assets)
            "redirect.html" -> "<!doctype html><html><head><meta charset=\"utf-8\">" +
                "<meta http-equiv=\"refresh\" content=\"0; url=\$(link-redirect)\">" +
                "<meta http-equiv=\"pragma\" content=\"no-cache\"></head><body>" +
                "<a href=\"\$(link-redirect)\">Continuer</a></body></html>"
            "rlogin.html" -> "<!doctype html><html><head><meta charset=\"utf-8\">" +
                "<meta http-equiv=\"refresh\" content=\"0; url=\$(link-redirect)\">" +
                "<meta http-equiv=\"pragma\" content=\"no-cache\"></head><body>" +
                "<a href=\"\$(link-redirect)\">Connexion</a></body></html>"
            else -> error("Page inconnue : $name")
        }
    }

    /**
     * Renders, with preview values, the page that shows the given simulated state.
     */
    fun preview(p: PortalProject, assets: Map<String, ByteArray>, state: State): String {
        val name = when (state) {
            // WELCOME and ERROR share login.html. They differ only through Ctx.cond("error"),
            // which shows the error box in ERROR.
            State.WELCOME, State.ERROR -> "login.html"
            State.CONNECTED -> "alogin.html"
            State.STATUS -> "status.html"
            State.LOGOUT -> "logout.html"
        }
        return page(p, name, assets, preview = true, state = state)
    }

    // ---- Fichiers exportés ----

    const val CSS = "assets/style.css"
    /**
     * These paths are keys in the files map. They must match the href and src strings that doc and
     * blockHtml write into the HTML.
     */
    const val LOGO = "assets/logo.png"

    /**
     * Error texts, one key=message per line, ending with a newline. They are written to errors.txt
     * in the export.
     */
    private val ERRORS = """
        invalid-username=Code ou mot de passe incorrect.
        invalid-password=Code ou mot de passe incorrect.
        user-session-limit=Ce code est déjà utilisé sur un autre appareil.
        not-logged-in=Vous n'êtes pas connecté.
        session-limit=La durée autorisée est écoulée.
        uptime-limit=Le temps de ce ticket est épuisé.
        traffic-limit=Le volume de ce ticket est épuisé.
        radius-timeout=Serveur d'authentification injoignable. Réessayez.
        auth-in-progress=Connexion en cours, patientez.
        chap-missing=Navigateur incompatible : réessayez.
    """.trimIndent() + "\n"

    /**
     * Lists six pages; files adds rlogin.html to them when exporting.
     */
    val REQUIRED = listOf(
        "login.html", "alogin.html", "status.html", "logout.html",
        "error.html", "redirect.html",
    )

    // Instructions d'installation : copier le dossier HTML sans écraser la
    // config MikroTik existante.
    private val README = """
        PORTAIL NIMBO LINK+ PORTAL LAB - INSTALLATION
        Ce dossier "hotspot" contient : login.html, alogin.html, status.html, logout.html, error.html, redirect.html, rlogin.html,
        md5.js (CHAP local, aucun CDN), assets/style.css, assets/logo.png (si ajouté), errors.txt, manifest.json (SHA-256 de chaque fichier)
        et portal-lab.json (projet réimportable dans l'application).
        INSTALLATION MANUELLE SÛRE :
        1. Ne supprimez pas votre dossier HotSpot actuel.
        2. Copiez ce dossier dans Files sous un NOUVEAU nom (ex. nimbo-portal ou flash/nimbo-portal sur les modèles avec stockage flash).
        3. IP > HotSpot > Server Profiles > votre profil > HTML Directory = ce nouveau dossier.
        4. Testez avec un téléphone : mauvais code, bon code, statut, déconnexion.
        RETOUR ARRIÈRE : remettez l'ancien HTML Directory. L'ancien dossier n'a jamais été modifié.
        Les identifiants restent vérifiés par RouterOS. Aucun mot de passe ni clé n'est contenu dans ces fichiers.
    """.trimIndent() + "\n"

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters. Masking with 0xFF turns a
     * negative byte such as -1 into 255, so every byte yields exactly two digits ("ff").
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(b).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Assemble le contenu fichier-par-fichier du ZIP.
     * Noms fixes, aucun caractère venant de la saisie ne devient un chemin.
     * [assets] : map à clés "assets/logo.png" (vide si pas de logo).
     */
    fun files(
        p: PortalProject, assets: Map<String, ByteArray>, generator: String = "NIMBO LINK+ 1.9.3",
        now: Long = System.currentTimeMillis(),
    ): LinkedHashMap<String, ByteArray> {
        // A LinkedHashMap keeps insertion order, so zip writes entries in the order they are put
        // here, with manifest.json last.
        val out = LinkedHashMap<String, ByteArray>()
        // Each text file is stored as its UTF-8 bytes.
        fun put(name: String, text: String) { out[name] = text.toByteArray(Charsets.UTF_8) }
        (REQUIRED + "rlogin.html").forEach { put(it, page(p, it, assets, preview = false)) }
        // md5.js comes from HotspotPortal.md5 and is loaded by the CHAP script in the exported
        // login page.
        put("md5.js", HotspotPortal.md5)
        put(CSS, css(p))
        // The logo is copied only when hasLogo is set and the bytes are present; otherwise no logo
        // entry exists.
        if (p.hasLogo) assets[LOGO]?.let { out[LOGO] = it }
        put("errors.txt", ERRORS)
        // The project is stored as JSON indented by two spaces.
        put("portal-lab.json", p.toJson().toString(2))
        put("LISEZMOI-INSTALLATION.txt", README)
        // The manifest lists every file added so far with its byte size and SHA-256. manifest.json
        // is put afterwards, so it does not list itself.
        val manifestFiles = out.map { (name, bytes) ->
            JSONObject().put("name", name).put("size", bytes.size).put("sha256", sha256(bytes))
        }
        // generatedAt is the now argument in milliseconds, so passing a fixed value gives the same
        // manifest each time for the same inputs.
        val manifest = JSONObject()
            .put("format", "nimbo-portal-lab-export")
            .put("version", 1)
            .put("generator", generator)
            .put("generatedAt", now)
            .put("portal", JSONObject().put("id", p.id)
                .put("name", p.name).put("template", p.templateId))
            .put("mikrotikVariablesOnly", true)
            .put("externalResources", false)
            .put("files", JSONArray(manifestFiles))
        put("manifest.json", manifest.toString(2))
        return out
    }

    /** Écrit les fichiers sous "[folder]/…" dans [output] ; refuse tout nom de fichier non conforme. */
    fun zip(files: Map<String, ByteArray>, output: OutputStream, folder: String = "hotspot") {
        // use closes the ZipOutputStream, which also closes output. Each name is checked against
        // PortalLabValidator.FILE_NAME before its entry is written. A rejected name throws
        // IllegalArgumentException and ends the loop, after earlier entries have been written.
        ZipOutputStream(output).use { zip ->
            files.forEach { (name, bytes) ->
                require(PortalLabValidator.FILE_NAME.matches(name)) { "Nom de fichier refusé : $name" }
                // Every entry is placed under folder, e.g. "hotspot/assets/style.css".
                zip.putNextEntry(ZipEntry("$folder/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }
}

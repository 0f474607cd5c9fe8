/*
 * Turns a StudioDesign into the files of a RouterOS hotspot folder and packs them into a ZIP.
 * diagnostics reports errors, meaning design issues and media missing from the library, plus
 * warnings that leave the design valid. files builds five pages around a shared header, footer and
 * stylesheet, escaping design text with HotspotPortal.escape and leaving $(…) macros for the
 * router to fill. zip writes that map under one folder and refuses any name outside a flat
 * lowercase pattern.
 */
package com.example.studio

import com.example.util.HotspotPortal
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Renders a studio design into the RouterOS hotspot pages: the design's texts, palette, plans and
 * local media, with the router's `$(…)` macros left for the router and user text escaped.
 */
object StudioRenderer {
    data class Diagnostics(val errors: List<String>, val warnings: List<String>) {
        val valid: Boolean get() = errors.isEmpty()
    }

    /** Errors block the export: an invalid design, or a medium it names that is not in the library. */
    fun diagnostics(design: StudioDesign, assets: Set<String>): Diagnostics {
        // Each design issue becomes "path : message", and each referenced medium absent from
        // assets adds one "Média manquant" entry.
        val errors = design.issues().map { "${it.path} : ${it.message}" } +
            design.assetRefs().filter { it !in assets }.map { "Média manquant : $it" }
        val warnings = mutableListOf<String>()
        // Uses the same filter as files, so a design whose plans are all hidden or unnamed still
        // gets this warning.
        if (design.bool("visibility.plans") && plans(design).isEmpty()) warnings += "Aucun forfait visible."
        if (design.bool("login.termsRequired") && design.str("login.termsText").isBlank()) warnings += "Conditions vides."
        return Diagnostics(errors, warnings)
    }

    /** The hotspot folder's files; only the media the design names are copied, under assets/. */
    fun files(design: StudioDesign, assets: Map<String, ByteArray>): LinkedHashMap<String, ByteArray> {
        // Insertion order is kept, and zip writes entries in that order; a later put with the same
        // name replaces the earlier bytes.
        val out = LinkedHashMap<String, ByteArray>()
        fun put(name: String, text: String) { out[name] = text.toByteArray(Charsets.UTF_8) }
        val e = HotspotPortal::escape
        val logo = design.str("identity.primary.asset").takeIf { it in assets }
        // A price shows only when it is a Number, formatted by StudioSchema.fmt and followed by
        // the escaped currency; otherwise the strong tag stays empty.
        val plans = if (design.bool("visibility.plans")) plans(design).joinToString("") { p ->
            val price = (p["price"] as? Number)?.let { StudioSchema.fmt(it.toDouble()) + " " + e(p["currency"].toString()) }.orEmpty()
            "<div class=\"plan\"><b>${e(p["name"].toString())}</b> <span>${e(p["duration"].toString())}</span> <strong>$price</strong></div>"
        } else ""
        val header = (if (logo != null) "<img class=\"logo\" src=\"assets/$logo\" alt=\"\">" else "") +
            (if (design.bool("visibility.wifiName")) "<h1>${e(design.str("info.wifiName"))}</h1>" else "") +
            (if (design.bool("visibility.slogan")) "<p>${e(design.str("info.slogan"))}</p>" else "")
        val welcome = if (design.bool("visibility.welcome")) "<p class=\"welcome\">${e(design.str("info.welcome"))}</p>" else ""
        // In code mode the username field asks for the code and the password input is hidden and
        // left empty.
        val code = design.str("login.mode") == "code"
        // In a raw string, $( is literal while ${…} is a Kotlin template, so the router macros
        // reach the file unchanged. When the router sets chap-id, doLogin sends hexMD5(chap-id +
        // password + chap-challenge) through the hidden sendin form in place of the plain
        // password.
        val form = """
$(if chap-id)<form name="sendin" action="$(link-login-only)" method="post" hidden><input name="username"><input name="password" type="password"><input name="dst" value="$(link-orig)"><input name="popup" value="false"></form>
<script src="md5.js"></script><script>function doLogin(){document.sendin.username.value=document.login.username.value;document.sendin.password.value=hexMD5('$(chap-id)'+document.login.password.value+'$(chap-challenge)');document.sendin.submit();return false;}</script>$(endif)
<form name="login" action="$(link-login-only)" method="post" $(if chap-id) onsubmit="return doLogin()" $(endif)><input name="dst" type="hidden" value="$(link-orig)"><input name="popup" type="hidden" value="false">
<input name="username" placeholder="${if (code) "Code" else "Utilisateur"}" required>${if (code) "<input name=\"password\" type=\"hidden\">" else "<input name=\"password\" type=\"password\" placeholder=\"Mot de passe\" required>"}
<button type="submit">${e(design.str("button.text"))}</button></form>$(if error)<p class="error">$(error)</p>$(endif)"""
        val login = if (design.bool("visibility.login")) form else ""
        val support = if (design.bool("visibility.support") && design.str("info.phone").isNotBlank()) "<p>${e(design.str("info.phone"))}</p>" else ""
        val footer = if (design.bool("visibility.footer")) "<footer>${e(design.str("info.businessName").ifBlank { design.str("info.wifiName") })}</footer>" else ""
        // Any other value puts plans before login. Only "bottom" places support here, ahead of
        // plans.
        val body = when (design.str("layout.plansPosition")) {
            "after-login" -> welcome + login + plans
            "bottom" -> welcome + login + support + plans
            else -> welcome + plans + login
        }
        // Every page shares the header, footer, escaped title and style.css, so a change here
        // reaches all five pages.
        fun page(title: String, inner: String) = "<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>${e(title)}</title><link rel=\"stylesheet\" href=\"style.css\"></head><body><main>$header$inner$footer</main></body></html>"
        val name = design.str("info.wifiName")
        // For every position except "bottom", support goes last, so it appears exactly once:
        // "after-login" gives welcome, login, plans, support.
        put("login.html", page(name, if (design.str("layout.plansPosition") == "bottom") body else body + support))
        // Only login.html uses the design body; the other pages pair one escaped design text with
        // router macros.
        put("alogin.html", page(name, "<p>${e(design.str("info.connected"))}</p><a href=\"$(link-status)\">Ma session</a>"))
        put("status.html", page(name, "<p>$(username) · $(uptime) · $(session-time-left)</p><a href=\"$(link-logout)\">Me déconnecter</a>"))
        put("logout.html", page(name, "<p>${e(design.str("info.expired"))}</p><a href=\"$(link-login)\">Me reconnecter</a>"))
        put("error.html", page(name, "<p class=\"error\">$(error)</p><a href=\"$(link-login)\">Retour</a>"))
        // Provides hexMD5 for the login form on CHAP routers.
        put("md5.js", HotspotPortal.md5)
        put("style.css", css(design))
        // References with no supplied bytes are skipped without error here; diagnostics is where
        // they are reported.
        design.assetRefs().forEach { ref -> assets[ref]?.let { out["assets/$ref"] = it } }
        put("design.json", design.toJson(pretty = true))
        return out
    }

    /** Writes the files under "[folder]/…"; a name that is not a plain relative path is refused. */
    fun zip(files: Map<String, ByteArray>, output: OutputStream, folder: String = "hotspot") {
        // use closes the ZIP stream, and the output with it, even when a refused name throws
        // partway, which leaves the entries written before that name.
        ZipOutputStream(output).use { zip ->
            files.forEach { (name, bytes) ->
                require(name.matches(FILE)) { "Nom de fichier refusé : $name" }
                zip.putNextEntry(ZipEntry("$folder/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }

    /**
     * Must match the whole name: an optional assets/ prefix, then a lowercase letter or digit and
     * up to 90 more lowercase letters, digits, _, . or -. style.css and assets/logo.png pass;
     * Logo.png, sub/x.png and ../x fail.
     */
    private val FILE = Regex("(?:assets/)?[a-z0-9][a-z0-9_.-]{0,90}")

    /**
     * A plan is excluded only when hidden is the boolean true, or when its name renders blank.
     */
    private fun plans(design: StudioDesign) = design.maps("plans").filter { it["hidden"] != true && it["name"].toString().isNotBlank() }

    /**
     * Colour values go in as stored; missing numbers fall back to a radius of 24, a width of 1200,
     * a title size of 40 and a logo width of 96, all in px.
     */
    private fun css(d: StudioDesign): String {
        fun c(key: String) = d.str("palette.$key")
        val radius = StudioSchema.fmt(d.num("layout.cardRadius") ?: 24.0)
        return "body{margin:0;background:${c("background")};color:${c("text")};font-family:system-ui,Roboto,Arial,sans-serif}" +
            "main{max-width:${StudioSchema.fmt(d.num("layout.maxWidth") ?: 1200.0)}px;margin:auto;padding:24px;background:${c("cards")};border-radius:${radius}px}" +
            "h1{color:${c("primary")};font-size:${StudioSchema.fmt(d.num("typography.title.size") ?: 40.0)}px}.welcome,footer{color:${c("muted")}}" +
            ".plan{display:flex;gap:8px;padding:8px 0}.plan strong{color:${c("prices")}}.logo{max-width:${StudioSchema.fmt(d.num("identity.primary.width") ?: 96.0)}px}" +
            "input{display:block;width:100%;margin:6px 0;padding:10px;background:${d.str("login.inputColor")};color:${d.str("login.inputInk")}}" +
            "button{width:100%;padding:12px;border:0;background:${d.str("button.color")};color:${d.str("button.textColor")}}.error{color:#B42318}\n"
    }
}

/*
 * Checks a generated captive-portal file set and its project settings before publishing, and
 * gathers blocking errors and non-blocking warnings into a Report. validate first checks that
 * required files exist, then checks each file's name, size and, for HTML or CSS, its content. It
 * then looks for the required template markers in login.html, applies the project rules for
 * blocks, tariffs, the terms link, the bonus and the trial, and finally checks total size.
 * Report.ok is true exactly when there are no errors, and nothing is kept between calls.
 */
package com.example.portallab

object PortalLabValidator {
    private val SECRET = Regex("(?i)(sb_" + "secret" + "_|sk_live_|sk_test_|eyJ[a-zA-Z0-9_-]{20,}\\.|-----BEGIN|api[_-]?key\\s*[:=]|supabase\\.co|password\\s*[:=]\\s*\\S{4,})")
    /**
     * Used with matches(), so the whole name must fit: an optional assets/ prefix, 1 to 60
     * letters, digits, underscores or hyphens, and an optional lowercase extension of up to 8
     * characters; "assets/logo.png" passes, while "logo.PNG" or "a.b.png" fail.
     */
    val FILE_NAME = Regex("(?:assets/)?[a-zA-Z0-9_-]{1,60}(?:\\.[a-z0-9]{1,8})?")
    private val EXTERNAL_RESOURCE = Regex("(?i)(?:src|href)\\s*=\\s*\"(?:https?:)?//")
    /**
     * 102400 bytes per file; the total cap below is 1572864 bytes.
     */
    const val MAX_FILE = 100 * 1024
    const val MAX_TOTAL = 1_536 * 1024

    data class Report(val errors: List<String>, val warnings: List<String>, val totalBytes: Int, val fileCount: Int) {
        val ok: Boolean get() = errors.isEmpty()
        fun text(): String {
            val sb = StringBuilder()
            // Sizes use integer division, so 1500 bytes shows as 1 Ko.
            sb.appendLine(if (ok) "Validation réussie : $fileCount fichiers, ${totalBytes / 1024} Ko." else "Validation refusée : ${errors.size} erreur(s).")
            errors.forEach { sb.appendLine("ERREUR — $it") }
            warnings.forEach { sb.appendLine("Attention — $it") }
            return sb.toString().trim()
        }
    }

    fun validate(p: PortalProject, files: Map<String, ByteArray>, mediaMaxKb: Int = 300): Report {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        PortalLabRenderer.REQUIRED.forEach { if (!files.containsKey(it)) errors += "Fichier obligatoire manquant : $it" }
        if (!files.containsKey("md5.js")) errors += "md5.js manquant : la connexion CHAP serait impossible."
        for ((name, bytes) in files) {
            if (!name.matches(FILE_NAME)) errors += "Nom de fichier refusé : $name"
            // The reported size rounds down, so 102500 bytes is reported as 100 Ko.
            if (bytes.size > MAX_FILE) errors += "$name dépasse 100 Ko (${bytes.size / 1024} Ko) : trop lourd pour un routeur."
            if ((name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".webp")) && bytes.size > mediaMaxKb * 1024) {
                errors += "$name dépasse la limite de $mediaMaxKb Ko par image."
            }
            if (name.endsWith(".html") || name.endsWith(".css")) {
                val text = String(bytes, Charsets.UTF_8)
                if (text.contains("{{")) errors += "$name contient une variable inconnue ou non remplacée ({{…}})."
                if (SECRET.containsMatchIn(text)) errors += "$name semble contenir une donnée sensible (clé, jeton ou adresse serveur) : refusé."
                // Aucune ressource externe ne doit charger avant connexion (sauf le lien des conditions sur login.html)
                val external = EXTERNAL_RESOURCE.findAll(text).count()
                // login.html may hold one external link when the terms URL starts with http; two
                // such links give 2 > 1 and an error.
                val allowTerms = name == "login.html" && p.vars.termsUrl.startsWith("http")
                if (external > (if (allowTerms) 1 else 0)) {
                    errors += "$name charge une ressource externe (CDN ou site) : interdit avant connexion."
                }
                // Any script src other than exactly md5.js is rejected, including "assets/md5.js".
                Regex("<script[^>]*src=\"([^\"]+)\"").findAll(text).forEach {
                    if (it.groupValues[1] != "md5.js") errors += "$name : script non autorisé (${it.groupValues[1]})."
                }
            }
        }
        files["login.html"]?.let { html ->
            val text = String(html, Charsets.UTF_8)
            // These template markers are checked as plain substrings, so a marker inside an HTML
            // comment still counts.
            listOf("$(link-login-only)", "name=\"username\"", "name=\"password\"", "$(if chap-id)", "$(chap-challenge)", "$(if error)")
                .forEach { if (!text.contains(it)) errors += "login.html : élément MikroTik requis absent ($it)." }
        }

        // Blocs : un seul bloc login visible
        if (p.blocks.count { it.type == "login" && it.visible } != 1) {
            // Zero visible login blocks fails, and so do two.
            errors += "Le portail doit contenir exactement un bloc de connexion visible."
        }
        // Tarifs visibles : nom et prix requis, erreurs bloquantes
        val visibleTariffs = p.tariffs.filter { it.visible }
        for (t in visibleTariffs) {
            if (t.name.isBlank()) errors += "Un tarif visible n’a pas de nom."
            // A zero or negative price is a blocking error for each visible tariff, even though
            // the message says the tariff is only hidden.
            if (t.price <= 0) {
                errors += "Le tarif « ${t.name.ifBlank { "sans nom" }} » n’a pas de prix : il ne sera pas affiché comme offre."
            }
        }
        // Warns only when the tariffs block is visible but no visible tariff has both a name and a
        // positive price.
        if (p.blocks.any { it.type == "tariffs" && it.visible } && visibleTariffs.none { it.price > 0 && it.name.isNotBlank() }) {
            warnings += "Bloc Tarifs sans tarif valide : il sera masqué (aucun prix n’est inventé)."
        }
        // Conditions : un lien Internet peut être bloqué avant connexion
        val termsUrl = p.vars.termsUrl
        if (termsUrl.isNotBlank() && termsUrl.startsWith("http")) {
            warnings += "Le lien des conditions s’ouvre sur Internet : il peut être bloqué avant connexion (walled-garden non modifié)."
        }
        // Bonus fidélité
        if (p.rules.bonusEnabled) {
            if (p.rules.bonusProfile.isBlank()) {
                errors += "Bonus fidélité : choisissez le profil HotSpot du ticket bonus."
            }
            warnings += "Bonus fidélité : nécessite les scripts de vente KAWAR/Mikhmon sur vos profils (adresse MAC enregistrée à chaque vente)."
        }
        if (p.rules.showTrial) {
            warnings += "Essai gratuit : visible seulement si le « trial » est activé dans le profil serveur HotSpot."
        }

        // Every file counts toward the total, including images and scripts.
        val total = files.values.sumOf { it.size }
        if (total > MAX_TOTAL) errors += "Portail trop volumineux : ${total / 1024} Ko (1 536 Ko maximum)."
        // Between 400 KiB and 1536 KiB this is only a warning; above 1536 KiB both the error and
        // this warning are added.
        if (total > 400 * 1024) warnings += "Portail de ${total / 1024} Ko : vérifiez l’espace libre des petits routeurs (hAP lite, RB951)."
        // distinct() drops repeated messages, for example the same disallowed script found twice
        // in one file.
        return Report(errors.distinct(), warnings.distinct(), total, files.size)
    }
}

/*
 * Defines ten fixed portal templates and turns any one of them into a portal project. Each
 * LabTemplate pairs a LabTheme (colours, font, corner radius, layout) and a tariff display style
 * with a `blocks` lambda that builds its starting block list. `create` builds a new PortalProject
 * from a template. `apply` moves an existing project onto another template, carrying over block
 * texts by block type. Neither function changes ALL or any template. Each time `t.blocks()` is
 * invoked, a new list is built from the template's block factory calls.
 */
package com.example.portallab

/**
 * Bibliothèque de templates de portail. 10 univers graphiques distincts,
 * chacun avec sa palette, sa typographie (proxy), sa densité, son panneau
 * de connexion et ses blocs d'accueil. Données 100% statiques.
 */
object PortalLabTemplates {

    /**
     * Packs the vararg array into a List via `toList()`, which always returns a new List; with no
     * arguments the result is an empty list.
     */
    private fun base(vararg extra: LabBlock): List<LabBlock> = extra.toList()

    /**
     * The catalogue, in display order. All ten ids are distinct, so `byId` cannot be shadowed by
     * an earlier entry; any template added here needs a new unique id to stay reachable. LabTheme
     * arguments a template leaves out (gradient, gradientTo, mode, font, compact) take LabTheme's
     * default values. Texts such as "{{wifi_name}}" and "{{business_name}}" are kept here as
     * literal strings inside block props. Because `blocks` is a lambda rather than a list, every
     * call to `t.blocks()` runs the `PortalProject.block` calls again.
     */
    val ALL: List<LabTemplate> = listOf(

        // 1. Minimal clair SaaS
        LabTemplate(
            id = "nordic-clean",
            name = "Nordic Clean",
            tagline = "Clair, aéré, lisible partout",
            premium = false,
            theme = LabTheme(
                primary = "#1F6FEB", accent = "#22A06B", background = "#F6F8FB",
                surface = "#FFFFFF", text = "#111827", muted = "#5B6472",
                radius = 16, layout = "card"
            ),
            tariffStyle = "cards",
            blocks = { base(
                PortalProject.block("logo"), PortalProject.block("hero"),
                PortalProject.block("login"), PortalProject.block("tariffs"),
                PortalProject.block("contact"), PortalProject.block("footer")
            ) }
        ),

        // 2. Élégance premium sable / or
        LabTemplate(
            id = "sahara-luxe",
            name = "Sahara Luxe",
            tagline = "Sable et or, accueil haut de gamme",
            premium = true,
            theme = LabTheme(
                primary = "#9A6A2F", accent = "#E3B567", background = "#FBF5EC",
                surface = "#FFFDF8", text = "#2B1D0E", muted = "#7A6248",
                gradient = true, gradientTo = "#C98D44", font = "serif",
                radius = 20, layout = "band"
            ),
            tariffStyle = "list",
            blocks = { base(
                PortalProject.block("logo"), PortalProject.block("hero", mapOf("title" to "Bienvenue", "subtitle" to "Votre connexion, notre hospitalité.")),
                PortalProject.block("offer"), PortalProject.block("login"),
                PortalProject.block("tariffs"), PortalProject.block("contact"),
                PortalProject.block("terms"), PortalProject.block("footer")
            ) }
        ),

        // 3. Sombre pour lieux animés
        LabTemplate(
            id = "pulse-neon",
            name = "Pulse Neon",
            tagline = "Sombre, vif, pour lieux animés",
            premium = true,
            theme = LabTheme(
                primary = "#00E5FF", accent = "#FF2E97", background = "#0A0B14",
                surface = "#141628", text = "#F2F4FF", muted = "#A3A8C7",
                gradient = true, gradientTo = "#7C3AED", mode = "dark",
                font = "condensed", radius = 12, layout = "neon"
            ),
            tariffStyle = "cards",
            blocks = { base(
                PortalProject.block("status", mapOf("text" to "En ligne maintenant")),
                PortalProject.block("hero", mapOf("title" to "{{wifi_name}}", "subtitle" to "Connecte-toi en 3 secondes.")),
                PortalProject.block("login"), PortalProject.block("promo"),
                PortalProject.block("tariffs"), PortalProject.block("footer")
            ) }
        ),

        // 4. Professionnel côté entreprise / hôtel
        LabTemplate(
            id = "ocean-business",
            name = "Ocean Business",
            tagline = "Sobre et professionnel",
            premium = false,
            theme = LabTheme(
                primary = "#0B5CAD", accent = "#13A3B8", background = "#EEF4FA",
                surface = "#FFFFFF", text = "#0D1B2A", muted = "#4F6275",
                gradient = true, gradientTo = "#073B6F",
                radius = 10, layout = "band"
            ),
            tariffStyle = "table",
            blocks = { base(
                PortalProject.block("logo"), PortalProject.block("login"),
                PortalProject.block("tariffs"), PortalProject.block("steps"),
                PortalProject.block("contact"), PortalProject.block("terms"),
                PortalProject.block("footer")
            ) }
        ),

        // 5. Noir et doré pour ambiance VIP
        LabTemplate(
            id = "prestige-black",
            name = "Prestige Black",
            tagline = "Noir profond et accents dorés",
            premium = true,
            theme = LabTheme(
                primary = "#D4AF37", accent = "#F5E6B8", background = "#0B0B0C",
                surface = "#17171A", text = "#F4F1E8", muted = "#A9A28F",
                mode = "dark", font = "serif", radius = 6, layout = "card"
            ),
            tariffStyle = "list",
            blocks = { base(
                PortalProject.block("logo"),
                PortalProject.block("hero", mapOf("title" to "Accès privé", "subtitle" to "{{business_name}}")),
                PortalProject.block("login"), PortalProject.block("tariffs"),
                PortalProject.block("contact"), PortalProject.block("footer")
            ) }
        ),

        // 6. Chaleureux pour quartiers et marchés
        LabTemplate(
            id = "savane-connect",
            name = "Savane Connect",
            tagline = "Chaleureux, couleurs du Sahel",
            premium = false,
            theme = LabTheme(
                primary = "#C2410C", accent = "#15803D", background = "#FFF7ED",
                surface = "#FFFFFF", text = "#291A0C", muted = "#7C5E43",
                font = "rounded", radius = 18, layout = "card"
            ),
            tariffStyle = "cards",
            blocks = { base(
                PortalProject.block("logo"),
                PortalProject.block("hero", mapOf("title" to "Bienvenue !", "subtitle" to "Le Wi-Fi du quartier, simple et rapide.")),
                PortalProject.block("login"), PortalProject.block("tariffs"),
                PortalProject.block("steps"), PortalProject.block("contact"),
                PortalProject.block("footer")
            ) }
        ),

        // 7. Promotions pour boutiques
        LabTemplate(
            id = "commerce-pro",
            name = "Commerce Pro",
            tagline = "Boutiques, cafés, points de vente",
            premium = true,
            theme = LabTheme(
                primary = "#0F766E", accent = "#F59E0B", background = "#F3F6F4",
                surface = "#FFFFFF", text = "#10201C", muted = "#52645E",
                radius = 12, layout = "split"
            ),
            tariffStyle = "table",
            blocks = { base(
                PortalProject.block("logo"), PortalProject.block("promo"),
                PortalProject.block("offer"), PortalProject.block("login"),
                PortalProject.block("tariffs"), PortalProject.block("bonus"),
                PortalProject.block("contact"), PortalProject.block("footer")
            ) }
        ),

        // 8. Dynamique et sombre pour cybercafés / salles de jeu
        LabTemplate(
            id = "gaming-arena",
            name = "Gaming Arena",
            tagline = "Salles de jeux et cybercafés",
            premium = true,
            theme = LabTheme(
                primary = "#22C55E", accent = "#A855F7", background = "#07090D",
                surface = "#11151C", text = "#E8FFE9", muted = "#93A3B5",
                gradient = true, gradientTo = "#0EA5E9", mode = "dark",
                font = "mono", radius = 4, layout = "neon"
            ),
            tariffStyle = "cards",
            blocks = { base(
                PortalProject.block("status", mapOf("text" to "Serveur prêt")),
                PortalProject.block("hero", mapOf("title" to "PLAYER LOGIN", "subtitle" to "{{wifi_name}}")),
                PortalProject.block("login", mapOf("title" to "Code joueur", "button" to "Jouer")),
                PortalProject.block("tariffs"), PortalProject.block("bonus"),
                PortalProject.block("footer")
            ) }
        ),

        // 9. Minimal ultra léger pour petits routeurs
        LabTemplate(
            id = "minimal-ticket",
            name = "Minimal Ticket",
            tagline = "Ultra léger, idéal petits routeurs",
            premium = false,
            theme = LabTheme(
                primary = "#111827", accent = "#2563EB", background = "#FFFFFF",
                surface = "#FFFFFF", text = "#111827", muted = "#6B7280",
                gradient = false, radius = 8, layout = "ticket",
                compact = true
            ),
            tariffStyle = "list",
            blocks = { base(
                PortalProject.block("hero", mapOf("title" to "{{wifi_name}}", "subtitle" to "")),
                PortalProject.block("login"), PortalProject.block("tariffs"),
                PortalProject.block("footer")
            ) }
        ),

        // 10. Panneau flottant vitré
        LabTemplate(
            id = "aurora-glass",
            name = "Aurora Glass",
            tagline = "Dégradé aurore et cartes givrées",
            premium = true,
            theme = LabTheme(
                primary = "#6366F1", accent = "#14B8A6", background = "#EEF2FF",
                surface = "#FFFFFF", text = "#1E1B4B", muted = "#5B5F86",
                gradient = true, gradientTo = "#EC4899", font = "rounded",
                radius = 22, layout = "glass"
            ),
            tariffStyle = "cards",
            blocks = { base(
                PortalProject.block("logo"), PortalProject.block("hero"),
                PortalProject.block("login"), PortalProject.block("offer"),
                PortalProject.block("tariffs"), PortalProject.block("contact"),
                PortalProject.block("footer")
            ) }
        )
    )

    /**
     * Scans ALL in order and returns the first template whose id is exactly equal (case-sensitive)
     * to `id`. It returns null for an unknown or empty id, so callers must handle a missing
     * template.
     */
    fun byId(id: String): LabTemplate? = ALL.firstOrNull { it.id == id }

    /** Crée un projet neuf à partir d'un template (blocs neufs générés par le template). */
    fun create(t: LabTemplate, name: String, vars: LabVariables): PortalProject {
        // The project name falls back to the template name when the given name is empty or only
        // whitespace, and is then cut to 60 characters. For example, "   " becomes "Nordic Clean",
        // and a 75-character name keeps its first 60 characters. The block list from the template
        // passes through `PortalProject.ensureLogin` before it is stored. The project starts with
        // no tariffs. LabRules gets only the template's tariffStyle, and its other fields keep
        // their defaults. `updatedAt` is the wall-clock time in epoch milliseconds.
        return PortalProject(
            id = PortalProject.newId(),
            name = name.ifBlank { t.name }.take(60),
            templateId = t.id,
            theme = t.theme,
            blocks = PortalProject.ensureLogin(t.blocks()),
            tariffs = emptyList(),
            vars = vars,
            rules = LabRules(tariffStyle = t.tariffStyle),
            updatedAt = System.currentTimeMillis()
        )
    }

    /** Applique un template à un projet existant SANS toucher aux données
     *  métier (tarifs, variables) : seul le look change. */
    fun apply(p: PortalProject, t: LabTemplate): PortalProject {
        // Conserve les textes existants des blocs quand le type correspond.
        val existing = p.blocks.groupBy { it.type }
            .mapValues { it.value.first().props }
        // The new block list follows the template's block order and block types, not the
        // project's. `existing` maps each block type to the props of the first project block of
        // that type. If two "hero" blocks exist, only the first one's texts survive, and every
        // hero in the new layout receives them. When the types match, the template block's props
        // are replaced whole, not merged. For example, applying gaming-arena to a project that
        // already has a login block drops the template's "Code joueur"/"Jouer" login texts in
        // favour of the project's login props. Template blocks whose type the project lacks keep
        // the template's props. Project blocks whose type the template lacks are dropped.
        val rebuilt = t.blocks().map { tb ->
            existing[tb.type]?.let { tb.copy(props = it) } ?: tb
        }
        // `copy` keeps id, name, tariffs and vars from the project. The theme is swapped whole for
        // the template's theme, so any colour edits the user made on the old theme are lost.
        // Within rules, only tariffStyle changes; every other rule field is carried over as is.
        // The rebuilt blocks also pass through `PortalProject.ensureLogin`, the same as in
        // `create`, before they are stored.
        return p.copy(
            templateId = t.id,
            theme = t.theme,
            blocks = PortalProject.ensureLogin(rebuilt),
            rules = p.rules.copy(tariffStyle = t.tariffStyle),
            updatedAt = System.currentTimeMillis()
        )
    }
}

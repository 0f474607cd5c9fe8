/*
 * Models a customizable captive-portal project and converts it to and from JSON. toJson writes
 * every field under a fixed format tag. fromJson checks that tag, then rebuilds each part through
 * whitelists, length caps, numeric clamps and hex color checks, falling back to defaults wherever
 * a value is missing or rejected. Blocks then pass through ensureLogin, so every loaded project
 * has exactly one visible login block. variables() supplies the {{...}} placeholder values that
 * block texts reference, and block() builds new blocks from the BLOCK_TYPES defaults.
 */
package com.example.portallab

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un projet de portail personnalisé : base graphique (templateId), thème, blocs et
 * tarifs. Format de persistance strictement contrôlé.
 */
data class PortalProject(
    val id: String,
    val name: String,
    val templateId: String,
    val theme: LabTheme,
    val blocks: List<LabBlock>,
    val tariffs: List<LabTariff> = emptyList(),
    val vars: LabVariables = LabVariables(),
    val rules: LabRules = LabRules(),
    val hasLogo: Boolean = false,
    val updatedAt: Long = 0L,
) {
    /** Valeurs réelles des variables {{...}} du portail (le 1er tarif visible fournit prix, durée et devise). */
    fun variables(): Map<String, String> {
        // Only a visible tariff qualifies; when none is visible, t is null and price, duration and
        // currency all become empty strings.
        val t = tariffs.firstOrNull { it.visible }
        // Duration wins, and validity is the fallback when duration is null or blank: duration ""
        // with validity "24h" gives "24h", and having no tariff at all gives "".
        val ttl = t?.duration.takeIf { !it.isNullOrBlank() } ?: t?.validity.orEmpty()
        // The linked map keeps keys in declaration order. A price of zero or less renders as ""
        // rather than "0", and a price of 500 renders as "500". bonus_rule is empty unless the
        // bonus rule is enabled.
        return linkedMapOf(
            "wifi_name" to vars.wifiName,
            "business_name" to vars.businessName,
            "support_phone" to vars.supportPhone,
            "whatsapp_number" to vars.whatsapp,
            "ticket_price" to (t?.price?.takeIf { it > 0 }?.toString() ?: ""),
            "ticket_duration" to ttl,
            "currency" to (t?.currency ?: ""),
            "router_name" to vars.routerName,
            "current_offer" to vars.currentOffer,
            "promotion_message" to vars.promotion,
            "terms_url" to vars.termsUrl,
            "bonus_rule" to if (rules.bonusEnabled)
                "${rules.bonusThreshold} tickets achetés en ${rules.bonusWindowDays} jours = ${rules.bonusMinutes} min offertes"
            else "",
        )
    }

    /**
     * The "format" value written here is exactly what fromJson requires. The "version" field is
     * written, but fromJson does not read it.
     */
    fun toJson(): JSONObject {
        val root = JSONObject()
            .put("format", FORMAT).put("version", 1)
            .put("id", id).put("name", name).put("templateId", templateId)
            .put("hasLogo", hasLogo).put("updatedAt", updatedAt)
        root.put("theme", JSONObject().apply {
            put("primary", theme.primary); put("accent", theme.accent)
            put("background", theme.background); put("surface", theme.surface)
            put("text", theme.text); put("muted", theme.muted)
            put("gradient", theme.gradient); put("gradientTo", theme.gradientTo)
            put("mode", theme.mode); put("radius", theme.radius); put("font", theme.font)
            put("layout", theme.layout); put("compact", theme.compact)
        })
        // Each block keeps its id, type, visibility, alignment and full props map. On reload,
        // fromJson keeps at most 12 props per block, each cut to 400 characters.
        root.put("blocks", JSONArray(blocks.map { b ->
            JSONObject().put("id", b.id).put("type", b.type).put("visible", b.visible)
                .put("align", b.align).put("props", JSONObject(b.props as MutableMap<*, *>))
        }))
        // Every tariff field is written as-is; the length caps and the price clamp are applied
        // only when reading back.
        root.put("tariffs", JSONArray(tariffs.map { t ->
            JSONObject().put("id", t.id).put("name", t.name).put("price", t.price)
                .put("currency", t.currency).put("validity", t.validity)
                .put("duration", t.duration).put("data", t.data).put("speed", t.speed)
                .put("profile", t.profile).put("visible", t.visible)
                .put("badge", t.badge).put("description", t.description)
        }))
        root.put("vars", JSONObject().put("wifiName", vars.wifiName)
            .put("businessName", vars.businessName).put("supportPhone", vars.supportPhone)
            .put("whatsapp", vars.whatsapp).put("routerName", vars.routerName)
            .put("currentOffer", vars.currentOffer).put("promotion", vars.promotion)
            .put("termsUrl", vars.termsUrl))
        root.put("rules", JSONObject().put("loginMode", rules.loginMode)
            .put("showTrial", rules.showTrial).put("tariffStyle", rules.tariffStyle)
            .put("rtl", rules.rtl).put("bonusEnabled", rules.bonusEnabled)
            .put("bonusThreshold", rules.bonusThreshold)
            .put("bonusWindowDays", rules.bonusWindowDays)
            .put("bonusMinutes", rules.bonusMinutes)
            .put("bonusPerDay", rules.bonusPerDay)
            .put("bonusProfile", rules.bonusProfile))
        return root
    }

    companion object {
        /**
         * fromJson rejects any document whose "format" string differs from this constant.
         */
        const val FORMAT = "kawar-portal-lab"
        /**
         * Used with matches, so the whole string must be '#' plus six hex digits; "#fff" and
         * "#FFFFFF80" both fail.
         */
        private val HEX = Regex("#[0-9A-Fa-f]{6}")
        /**
         * Unknown modes, layouts and tariff styles read from JSON are replaced by "light", "card"
         * and "cards" respectively.
         */
        val MODES = setOf("light", "dark", "auto")
        val LAYOUTS = setOf("card", "band", "glass", "ticket", "neon", "split")
        val TARIFF_STYLES = setOf("cards", "list", "table")
        /** Polices proposées : clé stockée dans theme.font → pile de polices CSS. */
        val FONTS: LinkedHashMap<String, String> = linkedMapOf(
            "system" to "system-ui,-apple-system,Roboto,'Segoe UI',Arial,sans-serif",
            "serif" to "Georgia,'Times New Roman',serif",
            "rounded" to "'Trebuchet MS',Verdana,Roboto,sans-serif",
            "condensed" to "'Arial Narrow','Roboto Condensed',Roboto,Arial,sans-serif",
            "mono" to "ui-monospace,Menlo,Consolas,'Courier New',monospace",
        )
        /**
         * Display names keyed the same way as FONTS, for the font picker.
         */
        val FONT_LABELS: LinkedHashMap<String, String> = linkedMapOf(
            "system" to "Système", "serif" to "Élégante", "rounded" to "Arrondie",
            "condensed" to "Compacte", "mono" to "Technique",
        )

        /**
         * A missing key yields def through optString. A present but malformed value such as "red"
         * also yields def, so the theme only ever holds strict hex colors.
         */
        private fun color(o: JSONObject, key: String, def: String): String {
            val v = o.optString(key, def)
            // Seul un hex strict (#RRGGBB) est admis, sinon la valeur par défaut.
            return if (HEX.matches(v)) v else def
        }

        /**
         * A missing key becomes "", and longer text is truncated to max characters with no error
         * raised.
         */
        private fun s(o: JSONObject, key: String, max: Int): String =
            o.optString(key, "").take(max)

        /**
         * Désérialiseur STRICT : liste blanche de types de blocs, propriétés plafonnées,
         * couleurs validées, tout le reste ignoré.
         */
        fun fromJson(o: JSONObject): PortalProject {
            // require throws IllegalArgumentException with this message when "format" is absent or
            // has any other value, before anything else is parsed.
            require(o.optString("format") == FORMAT) { "Ce fichier n’est pas un projet Portal Lab." }
            // A default LabTheme supplies the fallback color for each field that is missing or
            // invalid.
            val dt = LabTheme()
            val th = o.optJSONObject("theme") ?: JSONObject()
            // Enumerated strings fall back when they are not in their allowed set. Radius is
            // clamped, so 40 becomes 28 and -3 becomes 0.
            val theme = LabTheme(
                primary = color(th, "primary", dt.primary),
                accent = color(th, "accent", dt.accent),
                background = color(th, "background", dt.background),
                surface = color(th, "surface", dt.surface),
                text = color(th, "text", dt.text),
                muted = color(th, "muted", dt.muted),
                gradient = th.optBoolean("gradient", false),
                gradientTo = color(th, "gradientTo", dt.gradientTo),
                mode = th.optString("mode", "light").takeIf { it in MODES } ?: "light",
                radius = th.optInt("radius", 14).coerceIn(0, 28),
                font = th.optString("font", "system").takeIf { it in FONTS.keys } ?: "system",
                layout = th.optString("layout", "card").takeIf { it in LAYOUTS } ?: "card",
                compact = th.optBoolean("compact", false),
            )

            val blocksArr = o.optJSONArray("blocks")
            // Only the first 40 array entries are examined. Non-object entries and unlisted types
            // are dropped, so the result can be shorter than 40.
            val blocks = if (blocksArr != null) (0 until minOf(blocksArr.length(), 40))
                .mapNotNull { i ->
                    val bo = blocksArr.optJSONObject(i) ?: return@mapNotNull null
                    // Only keys of BLOCK_TYPES are accepted, which guarantees that block(type) can
                    // later find defaults for any loaded type.
                    val type = bo.optString("type").takeIf { it in BLOCK_TYPES } ?: return@mapNotNull null
                    val pr = bo.optJSONObject("props") ?: JSONObject()
                    val props = LinkedHashMap<String, String>().apply {
                        // Keeps the first 12 keys in the order keys() yields them. optString turns
                        // non-string values into their text form before the 400-character cut.
                        pr.keys().asSequence().take(12).forEach { k -> put(k, pr.optString(k).take(400)) }
                    }
                    // A missing or blank id gets a fresh UUID. Alignment is restricted to start,
                    // center or end, with center as the default.
                    LabBlock(bo.optString("id").ifBlank { newId() }, type,
                        bo.optBoolean("visible", true), props,
                        bo.optString("align", "center").takeIf { it in setOf("start", "center", "end") } ?: "center")
                } else emptyList()

            val tariffsArr = o.optJSONArray("tariffs")
            // At most 30 tariffs are read. A missing price reads as 0, and prices are clamped to
            // 0..100,000,000. Currency defaults to "FCFA" and is cut to 8 characters.
            val tariffs = if (tariffsArr != null) (0 until minOf(tariffsArr.length(), 30))
                .mapNotNull { i ->
                    val to = tariffsArr.optJSONObject(i) ?: return@mapNotNull null
                    LabTariff(to.optString("id").ifBlank { newId() },
                        s(to, "name", 60), to.optInt("price").coerceIn(0, 100_000_000),
                        to.optString("currency", "FCFA").take(8), s(to, "validity", 30),
                        s(to, "duration", 30), s(to, "data", 30), s(to, "speed", 30),
                        s(to, "profile", 60), to.optBoolean("visible", true),
                        s(to, "badge", 24), s(to, "description", 140))
                } else emptyList()

            val vr = o.optJSONObject("vars") ?: JSONObject()
            val rr = o.optJSONObject("rules") ?: JSONObject()
            // The name defaults to "Portail" and is capped at 60 characters, while templateId is
            // taken as stored. Bonus values are clamped: a threshold of 1 becomes 2, and 2000
            // minutes becomes 1440.
            return PortalProject(
                id = o.optString("id").ifBlank { newId() },
                name = o.optString("name", "Portail").take(60),
                templateId = o.optString("templateId", "nordic-clean"),
                theme = theme,
                blocks = ensureLogin(blocks),
                tariffs = tariffs,
                vars = LabVariables(
                    wifiName = s(vr, "wifiName", 40), businessName = s(vr, "businessName", 60),
                    supportPhone = s(vr, "supportPhone", 24), whatsapp = s(vr, "whatsapp", 24),
                    routerName = s(vr, "routerName", 40), currentOffer = s(vr, "currentOffer", 120),
                    promotion = s(vr, "promotion", 160), termsUrl = s(vr, "termsUrl", 200),
                ),
                rules = LabRules(
                    loginMode = rr.optString("loginMode", "code").takeIf { it in setOf("code", "userpass") } ?: "code",
                    showTrial = rr.optBoolean("showTrial", false),
                    tariffStyle = rr.optString("tariffStyle", "cards").takeIf { it in TARIFF_STYLES } ?: "cards",
                    rtl = rr.optBoolean("rtl", false),
                    bonusEnabled = rr.optBoolean("bonusEnabled", false),
                    bonusThreshold = rr.optInt("bonusThreshold", 5).coerceIn(2, 100),
                    bonusWindowDays = rr.optInt("bonusWindowDays", 30).coerceIn(1, 365),
                    bonusMinutes = rr.optInt("bonusMinutes", 30).coerceIn(5, 1440),
                    bonusPerDay = rr.optInt("bonusPerDay", 1).coerceIn(1, 10),
                    bonusProfile = s(rr, "bonusProfile", 60),
                ),
                hasLogo = o.optBoolean("hasLogo", false),
                updatedAt = o.optLong("updatedAt", 0L),
            )
        }

        /** Garantit exactement UN bloc de connexion, toujours visible. */
        fun ensureLogin(blocks: List<LabBlock>): List<LabBlock> {
            // Collects every login block so the method can tell the zero, one and several cases
            // apart.
            val logins = blocks.filter { it.type == "login" }
            // The common case: order is untouched and the single login block is only forced
            // visible.
            if (logins.size == 1) return blocks.map { if (it.type == "login") it.copy(visible = true) else it }
            val others = blocks.filter { it.type != "login" }
            // With no login block, a fresh default one is created. With several, only the first is
            // kept and the rest are discarded.
            val login = (logins.firstOrNull() ?: block("login")).copy(visible = true)
            // Place le bloc de connexion en 2e position (après le 1er bloc).
            return others.take(1) + login + others.drop(1)
        }

        /**
         * Random UUID string, used as the id for new blocks and tariffs and whenever a loaded id
         * is blank.
         */
        fun newId(): String = UUID.randomUUID().toString()

        /** Types de blocs admis : type → (libellé, contenu par défaut). */
        val BLOCK_TYPES: LinkedHashMap<String, Pair<String, Map<String, String>>> = linkedMapOf(
            "logo" to ("Logo et nom" to mapOf("title" to "{{business_name}}", "subtitle" to "{{wifi_name}}")),
            "hero" to ("Titre d’accueil" to mapOf("title" to "Bienvenue sur {{wifi_name}}",
                "subtitle" to "Internet rapide, simple et sécurisé.")),
            "status" to ("Badge réseau" to mapOf("text" to "Réseau disponible")),
            "promo" to ("Bannière promotion" to mapOf("text" to "{{promotion_message}}")),
            "offer" to ("Offre du moment" to mapOf("title" to "Offre du moment", "text" to "{{current_offer}}")),
            "login" to ("Connexion (obligatoire)" to mapOf("title" to "Entrez votre code",
                "button" to "Se connecter", "hint" to "Le code est imprimé sur votre ticket.")),
            "tariffs" to ("Tarifs" to mapOf("title" to "Nos forfaits")),
            "steps" to ("Comment se connecter" to mapOf("title" to "Comment ça marche",
                "s1" to "Achetez un ticket", "s2" to "Saisissez le code", "s3" to "Naviguez")),
            "info" to ("Texte libre" to mapOf("title" to "Information", "text" to "")),
            "contact" to ("Contact" to mapOf("title" to "Besoin d’aide ?",
                "phone" to "{{support_phone}}", "whatsapp" to "{{whatsapp_number}}")),
            "bonus" to ("Fidélité (bonus)" to mapOf("text" to "Fidélité : {{bonus_rule}}")),
            "terms" to ("Conditions" to mapOf("text" to "Conditions d’utilisation", "url" to "{{terms_url}}")),
            "spacer" to ("Espace" to mapOf("size" to "16")),
            "footer" to ("Pied de page" to mapOf("text" to "© {{business_name}}")),
        )

        /**
         * Labels for the placeholder keys produced by variables(); bonus_rule has no entry here.
         */
        val VARIABLE_LABELS: LinkedHashMap<String, String> = linkedMapOf(
            "wifi_name" to "Nom du Wi-Fi", "business_name" to "Nom de l’établissement",
            "support_phone" to "Téléphone support", "whatsapp_number" to "WhatsApp",
            "ticket_price" to "Prix du ticket (1er tarif)", "ticket_duration" to "Durée du ticket (1er tarif)",
            "currency" to "Devise", "router_name" to "Nom du routeur",
            "current_offer" to "Offre du moment", "promotion_message" to "Message promotionnel",
            "terms_url" to "Lien des conditions",
        )

        /** Bloc « neuf » prêt à l'emploi (contenu par défaut pré-rempli). */
        fun block(type: String, overrides: Map<String, String> = emptyMap(), align: String = "center") =
            LabBlock(newId(), type, true, BLOCK_TYPES.getValue(type).second + overrides, align)
    }
}

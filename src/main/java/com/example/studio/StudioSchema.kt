/*
 * Describes a hotspot portal design as a tree of Field descriptors (objects, lists, texts,
 * numbers, choices, colors, assets, URLs and a version literal), builds default values from that
 * tree and checks untrusted input against it. validate fills four optional sections with defaults
 * and walks the tree with checkNode, which collects Issues under dotted paths. It then applies
 * cross-field rules: a non-blank Wi-Fi name, country codes, unique row ids and gradient colors. It
 * throws DesignException if anything failed, otherwise it returns a deep copy. The object holds no
 * mutable state; the issue list is passed from call to call.
 */
package com.example.studio

import java.net.URI
import kotlin.math.abs
import kotlin.math.floor

object StudioSchema {
    /**
     * The "version" Literal accepts any number whose integer part equals this value, such as 1 or
     * 1.0.
     */
    const val VERSION = 1
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    const val MAX_IMPORT_BYTES = 2 * 1024 * 1024

    /**
     * The name must start with a lowercase letter or digit, followed by 0–79 lowercase letters,
     * digits, underscores or hyphens, then one of the listed extensions (woff or woff2 both
     * match); "logo_1.png" passes, while "Logo.png" and "../a.png" fail.
     */
    val ASSET_NAME = Regex("^[a-z0-9][a-z0-9_-]{0,79}\\.(png|jpg|webp|mp4|woff2?)$")
    /**
     * Requires exactly six hex digits after '#' in either case, so "#fff" and "#FFFFFF80" are
     * rejected.
     */
    val COLOR = Regex("^#[0-9a-fA-F]{6}$")
    val ROW_ID = Regex("^[A-Za-z0-9_-]{1,80}$")
    /**
     * The country Text fields already cap length at 2, but "ne" or "N1" pass that check and fail
     * only here, in validate.
     */
    val COUNTRY = Regex("^[A-Z]{2}$")
    /**
     * Matches C0 control characters except tab, line feed and carriage return, so newlines and
     * tabs pass in any Text field.
     */
    private val CONTROL = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]")

    /**
     * The builders below only shorten the schema literal; the first argument d is always the
     * field's default value.
     */
    private fun text(d: String = "", max: Int = 500, label: String = "", multiline: Boolean = false) =
        Field.Text(d, max, label, multiline)
    private fun num(d: Double, min: Double, max: Double, label: String = "", step: Double = 1.0) =
        Field.Num(d, min, max, label, step = step)
    /**
     * Options are split on '|', so a leading '|' produces an empty-string option, which is how the
     * badge choice accepts "".
     */
    private fun choice(d: String, options: String, label: String = "") =
        Field.Choice(d, options.split('|'), label)
    private fun bool(d: Boolean = false, label: String = "") = Field.Bool(d, label)
    private fun color(d: String, label: String = "") = Field.Color(d, label)
    /**
     * linkedMapOf keeps declaration order, so defaults() and checkNode visit fields, and report
     * issues, in schema order.
     */
    private fun obj(label: String = "", vararg fields: Pair<String, Field>) =
        Field.Obj(linkedMapOf(*fields), label)

    /**
     * Each call builds a new Obj, shared in shape by adverts, the card, the login button and the
     * flag.
     */
    private fun animation(label: String) = obj(
        label,
        "effect" to choice(
            "none",
            "none|fade|slide|zoom|bounce|pulse|floating|glow|shimmer|" +
                "gradient|typing|rotate|parallax|glass",
            "Effet"
        ),
        "durationMs" to num(400.0, 50.0, 30_000.0, "Durée (ms)", step = 50.0),
        "delayMs" to num(0.0, 0.0, 30_000.0, "Délai (ms)", step = 50.0),
        "repetitions" to num(1.0, 0.0, 1_000.0, "Répétitions (0 = infini)"),
        "direction" to choice("normal", "normal|reverse|alternate", "Direction")
    )

    /**
     * Also used for typography alignment, so alignment allows only left, center or right.
     */
    private fun placement(label: String) = choice("center", "left|center|right", label)
    private fun logo(label: String) = obj(
        label,
        "asset" to Field.Asset("Fichier image"),
        "shape" to choice("original", "original|square|circle|horizontal", "Forme"),
        "width" to num(96.0, 16.0, 500.0, "Largeur (px)"),
        "position" to placement("Position"),
        "opacity" to num(1.0, 0.0, 1.0, "Opacité", step = 0.05),
        "rotation" to num(0.0, -180.0, 180.0, "Rotation (°)"),
        "shadow" to num(0.0, 0.0, 60.0, "Ombre"),
        "borderWidth" to num(0.0, 0.0, 20.0, "Bordure (px)"),
        "borderColor" to color("#D4E1E3", "Couleur de bordure"),
        "radius" to num(0.0, 0.0, 100.0, "Arrondi"),
        "glow" to bool(false, "Halo lumineux")
    )

    /**
     * Font weights are string options, so a numeric 400 in input fails the Choice check.
     */
    private fun typeStyle(label: String) = obj(
        label,
        "size" to num(16.0, 12.0, 100.0, "Taille (px)"),
        "weight" to choice("400", "300|400|500|600|700|800", "Graisse"),
        "lineHeight" to num(1.5, 1.0, 2.5, "Interligne", step = 0.05),
        "letterSpacing" to num(0.0, -2.0, 12.0, "Espacement", step = 0.1),
        "align" to placement("Alignement"),
        "transform" to choice("none", "none|uppercase|lowercase|capitalize", "Casse")
    )

    /**
     * price is the only nullable number, and a missing key reads as null from the map, so a plan
     * may omit it; the empty default id would fail ROW_ID, so each row must supply its own id.
     */
    val PLAN = obj(
        "Forfait",
        "id" to text("", 80, "Identifiant"), "name" to text("", 100, "Nom du forfait"),
        "price" to Field.Num(null, 0.0, 1e12, "Prix", nullable = true),
        "currency" to text("F CFA", 12, "Devise"),
        "duration" to text("", 80, "Durée"), "data" to text("", 80, "Volume de données"),
        "speed" to text("", 80, "Débit"), "devices" to num(1.0, 1.0, 10_000.0, "Appareils"),
        "description" to text("", 1_000, "Description", true),
        "icon" to choice("wifi", "wifi|clock|download|users|gift|shield|rocket", "Icône"),
        "color" to color("#147D88", "Couleur"),
        "badge" to choice("", "|POPULAIRE|MEILLEURE OFFRE|PROMOTION|NOUVEAU", "Badge"),
        "oldPrice" to num(0.0, 0.0, 1e12, "Ancien prix"),
        "promotion" to text("", 200, "Promotion"),
        "customText" to text("", 500, "Texte libre", true),
        "hidden" to bool(false, "Masquer"), "featured" to bool(false, "Mettre en avant")
    )

    /**
     * An advert's width is a percentage from 10 to 100, while its height is in pixels.
     */
    val ADVERT = obj(
        "Publicité",
        "id" to text("", 80, "Identifiant"), "enabled" to bool(true, "Activée"),
        "kind" to choice("text", "image|video|text|banner|promotion|sponsor|announcement", "Type"),
        "placement" to choice("bottom", "top|center|between-plans|bottom|popup", "Emplacement"),
        "asset" to Field.Asset("Média"), "title" to text("", 150, "Titre"),
        "text" to text("", 2_000, "Texte", true), "cta" to text("", 80, "Bouton"),
        "link" to Field.Url("Lien HTTPS"), "width" to num(100.0, 10.0, 100.0, "Largeur (%)"),
        "height" to num(180.0, 50.0, 800.0, "Hauteur (px)"),
        "radius" to num(16.0, 0.0, 100.0, "Arrondi"), "borderColor" to color("#D4E1E3", "Bordure"),
        "durationMs" to num(6000.0, 1_000.0, 120_000.0, "Durée (ms)", step = 500.0),
        "automatic" to bool(false, "Lecture automatique"), "animation" to animation("Animation")
    )

    /**
     * Root schema. defaults() of it yields empty plans and advert lists, empty asset and URL
     * strings, and values that pass every check in validate.
     */
    val DESIGN = obj(
        "Design", "version" to Field.Literal(VERSION),
        "title" to text("Nouveau portail", 120, "Titre du design"),
        "template" to choice("premium", "minimal|premium|luxury|cyber|glass|african|telecom|business|gaming|modern", "Modèle"),
        "layout" to obj(
            "Disposition", "plansPosition" to choice("before-login", "before-login|after-login|bottom", "Position des forfaits"),
            "welcomePosition" to choice("top", "top|bottom", "Position du message d’accueil"),
            "formFirst" to bool(false, "Connexion avant le contenu sur mobile"),
            "maxWidth" to num(1200.0, 320.0, 1400.0, "Largeur maximale (px)"),
            "cardRadius" to num(24.0, 0.0, 48.0, "Arrondi de la carte")
        ),
        "visibility" to obj(
            "Éléments visibles", "wifiName" to bool(true, "Nom du Wi-Fi"),
            "welcome" to bool(true, "Message d’accueil"), "slogan" to bool(true, "Slogan"),
            "plans" to bool(true, "Liste des forfaits"), "login" to bool(true, "Connexion par ticket"),
            "support" to bool(true, "Assistance"), "footer" to bool(true, "Pied de page")
        ),
        "login" to obj(
            "Connexion et assistance", "mode" to choice("credentials", "credentials|code", "Utilisateur et mot de passe / code unique"),
            "keyboard" to choice("text", "text|numeric", "Clavier du code"),
            "inputColor" to color("#FFFFFF", "Fond des champs"), "inputInk" to color("#102E38", "Texte des champs"),
            "redirect" to Field.Url("Adresse après connexion"),
            "termsRequired" to bool(false, "Accepter les conditions avant connexion"),
            "termsText" to text("J’accepte les conditions d’utilisation du réseau.", 2_000, "Conditions", true),
            "whatsappEnabled" to bool(false, "Bouton WhatsApp")
        ),
        "slideshow" to obj(
            "Diaporama", "enabled" to bool(false, "Activer les images défilantes"),
            "seconds" to num(4.0, 2.0, 30.0, "Secondes par image"),
            "transition" to choice("fade", "fade|slide", "Transition"),
            "position" to choice("top", "top|bottom", "Emplacement")
        ),
        "info" to obj(
            "Informations", "wifiName" to text("Mon HotSpot", 100, "Nom du HotSpot"),
            "businessName" to text("", 100, "Nom commercial"), "slogan" to text("", 200, "Slogan"),
            "owner" to text("", 100, "Propriétaire"), "phone" to text("", 50, "Téléphone"),
            "whatsapp" to text("", 50, "WhatsApp"), "email" to text("", 254, "E-mail"),
            "address" to text("", 250, "Adresse"), "city" to text("", 100, "Ville"),
            "country" to text("NE", 2, "Pays (code)"), "website" to Field.Url("Site web"),
            "facebook" to Field.Url("Facebook"), "instagram" to Field.Url("Instagram"),
            "tiktok" to Field.Url("TikTok"), "telegram" to Field.Url("Telegram"),
            "customText" to text("", 3_000, "Texte libre", true),
            "welcome" to text("Bienvenue sur notre réseau Wi-Fi.", 1_000, "Message d’accueil", true),
            "connected" to text("Votre connexion est établie.", 1_000, "Message connecté", true),
            "expired" to text("Votre accès est terminé. Contactez votre point de vente.", 1_000, "Message expiré", true)
        ),
        "identity" to obj(
            "Identité visuelle", "primary" to logo("Logo principal"),
            "secondary" to logo("Logo secondaire"), "operator" to logo("Logo opérateur"),
            "sponsor" to logo("Logo sponsor"), "favicon" to Field.Asset("Favicon")
        ),
        "palette" to obj(
            "Couleurs", "primary" to color("#147D88", "Principale"),
            "secondary" to color("#123D49", "Secondaire"), "accent" to color("#D6A24F", "Accent"),
            "text" to color("#102E38", "Texte"), "muted" to color("#536D75", "Texte atténué"),
            "background" to color("#EDF4F3", "Fond"), "cards" to color("#FFFFFF", "Cartes"),
            "buttons" to color("#123D49", "Boutons"), "prices" to color("#147D88", "Prix"),
            "badges" to color("#E6F4F1", "Badges"), "footer" to color("#536D75", "Pied de page")
        ),
        "background" to obj(
            "Arrière-plan", "kind" to choice("solid", "solid|linear|radial|image|video|pattern|texture", "Type"),
            "asset" to Field.Asset("Image ou vidéo"), "colors" to Field.ListOf(color("#147D88"), "Couleurs du dégradé"),
            "angle" to num(135.0, 0.0, 360.0, "Angle (°)"),
            "pattern" to choice("grid", "grid|dots|lines|sahara|waves", "Motif"),
            "overlay" to color("#102E38", "Voile"), "overlayOpacity" to num(0.0, 0.0, 1.0, "Opacité du voile", step = 0.05),
            "blur" to num(0.0, 0.0, 30.0, "Flou"), "brightness" to num(1.0, 0.2, 2.0, "Luminosité", step = 0.05),
            "contrast" to num(1.0, 0.2, 2.0, "Contraste", step = 0.05),
            "saturation" to num(1.0, 0.0, 2.0, "Saturation", step = 0.05),
            "opacity" to num(1.0, 0.0, 1.0, "Opacité", step = 0.05)
        ),
        "animation" to animation("Animation de la carte"),
        "typography" to obj(
            "Typographie", "family" to choice(
                "Inter", "Inter|Poppins|Roboto|Montserrat|Sora|Space Grotesk|Orbitron|Nunito|Lato|Playfair Display", "Famille"
            ), "fontAsset" to Field.Asset("Police locale (woff)"),
            "title" to typeStyle("Titre"), "subtitle" to typeStyle("Sous-titre"), "body" to typeStyle("Texte"),
            "price" to typeStyle("Prix"), "button" to typeStyle("Bouton"), "footer" to typeStyle("Pied de page")
        ),
        "button" to obj(
            "Bouton de connexion", "text" to text("Me connecter", 80, "Libellé"),
            "style" to choice("rounded", "rounded|pill|square|glass|gradient|neon|3d|outline|minimal", "Style"),
            "color" to color("#123D49", "Couleur"), "textColor" to color("#FFFFFF", "Couleur du texte"),
            "radius" to num(14.0, 0.0, 60.0, "Arrondi"), "height" to num(52.0, 44.0, 100.0, "Hauteur (px)"),
            "shadow" to num(0.0, 0.0, 50.0, "Ombre"),
            "icon" to choice("wifi", "none|wifi|arrow|lock|user", "Icône"), "animation" to animation("Animation")
        ),
        "flag" to obj(
            "Drapeau", "enabled" to bool(true, "Afficher"), "country" to text("NE", 2, "Pays (code)"),
            "style" to choice("rectangle", "rectangle|circle|named|3d|glass", "Style"),
            "size" to num(28.0, 16.0, 120.0, "Taille"), "position" to placement("Position"),
            "shadow" to bool(false, "Ombre"), "animation" to animation("Animation")
        ),
        "effects" to obj(
            "Effets", "style" to choice("none", "none|3d|glass|neumorphic|glow|reflection|metallic|holographic|neon", "Style"),
            "depth" to num(12.0, 0.0, 60.0, "Profondeur"),
            "perspective" to num(1000.0, 200.0, 3000.0, "Perspective"), "floating" to bool(false, "Flottant"),
            "performanceMode" to bool(true, "Mode performance (petits routeurs)")
        ),
        "plans" to Field.ListOf(PLAN, "Forfaits"),
        "advertising" to obj("Publicités", "enabled" to bool(false, "Activer les publicités"), "items" to Field.ListOf(ADVERT, "Annonces"))
    )

    /**
     * Recurses through Obj nodes only; lists always start empty and fresh per call, so list item
     * defaults such as the gradient color are not used here.
     */
    fun defaults(field: Field = DESIGN): Any? = when (field) {
        is Field.Obj -> field.fields.mapValues { defaults(it.value) }
        is Field.ListOf -> mutableListOf<Any?>()
        is Field.Text -> field.default
        is Field.Num -> field.default
        is Field.Choice -> field.default
        is Field.Bool -> field.default
        is Field.Color -> field.default
        is Field.Asset, is Field.Url -> ""
        is Field.Literal -> field.value
    }

    /**
     * The message joins each issue as "path — message", separated by "; ".
     */
    class DesignException(val issues: List<Issue>) : IllegalArgumentException("Design invalide : ${issues.joinToString("; ") { "${it.path} — ${it.message}" }}")
    data class Issue(val path: String, val message: String)

    /**
     * Any Number becomes a Double; a numeric string like "12" becomes null and so fails number
     * checks.
     */
    private fun Any?.asNumber() = (this as? Number)?.toDouble()
    /**
     * Copies the top-level map before filling, so the caller's map is not changed; input that is
     * not a map goes to checkNode and fails as "Objet requis" at "design".
     */
    fun validate(input: Any?): Map<String, Any?> {
        // Sections that may be absent are filled with their defaults before checking.
        val node = if (input is Map<*, *>) input.toMutableMap().also { map ->
            listOf("layout", "visibility", "login", "slideshow").forEach { key ->
                if (key !in map) map[key] = defaults(DESIGN.fields.getValue(key))
            }
        } else input
        val issues = mutableListOf<Issue>()
        checkNode(issues, node, DESIGN, "design")
        /**
         * Structural errors throw before the cross-field rules, because those rules cast with 'as'
         * and would otherwise throw ClassCastException on a malformed tree.
         */
        if (issues.isNotEmpty()) throw DesignException(issues)

        /**
         * These casts hold only because checkNode found no issue, so every section has its schema
         * type.
         */
        val root = node as Map<*, *>
        val info = root["info"] as Map<*, *>
        /**
         * A whitespace-only name like "   " passes the Text check but fails here.
         */
        if ((info["wifiName"] as String).isBlank()) issues += Issue("design.info.wifiName", "Nom du HotSpot requis")
        /**
         * Both info.country and flag.country must be two uppercase letters; the default "NE"
         * passes.
         */
        listOf("info", "flag").forEach { key ->
            val country = (root[key] as Map<*, *>)["country"] as String
            if (!COUNTRY.matches(country)) issues += Issue("design.$key.country", "Code pays à deux lettres majuscules requis")
        }
        listOf(
            "plans" to root["plans"] as List<*>,
            "advertising.items" to ((root["advertising"] as Map<*, *>)["items"] as List<*>)
        ).forEach { (group, rows) ->
            val ids = HashSet<String>()
            // Each group gets a new set, so plans and adverts may reuse the same id; two plans
            // with id "basic" report design.plans[1].id for the second one.
            rows.forEachIndexed { index, row ->
                val id = (row as Map<*, *>)["id"] as String
                // Because of the short-circuit, an id that fails ROW_ID is never added to the set.
                if (!ROW_ID.matches(id) || !ids.add(id)) issues += Issue("design.$group[$index].id", "Identifiant unique requis")
            }
        }
        val background = root["background"] as Map<*, *>
        val colors = background["colors"] as List<*>
        /**
         * For example, kind "linear" with colors ["#147D88"] adds an issue, while kind "solid"
         * accepts one color.
         */
        if (background["kind"] in setOf("linear", "radial") && colors.size == 1) {
            issues += Issue("design.background.colors", "Un dégradé nécessite au moins deux couleurs")
        }
        /**
         * All cross-field issues are gathered before a single throw.
         */
        if (issues.isNotEmpty()) throw DesignException(issues)
        /**
         * The Obj checks already rejected non-String keys, so the cast matches the copy's
         * contents.
         */
        @Suppress("UNCHECKED_CAST")
        return deepCopy(node) as Map<String, Any?>
    }

    /**
     * Returns Unit, so it can end a branch as "?: return fail(...)".
     */
    private fun fail(list: MutableList<Issue>, path: String, message: String) {
        list += Issue(path, message)
    }

    /**
     * Appends issues and never throws; paths grow like "design.plans[2].price".
     */
    private fun checkNode(list: MutableList<Issue>, o: Any?, field: Field, path: String) {
        when (field) {
            is Field.Obj -> {
                // A non-map stops descent, so its children add no further issues.
                val map = o as? Map<*, *> ?: return fail(list, path, "Objet requis")
                // Keys outside the schema, or keys that are not strings, are rejected under path
                // plus the key's text.
                map.keys.forEach { key ->
                    if (key !is String || key !in field.fields) fail(list, "$path.$key", "Champ inconnu ou sensible interdit")
                }
                // Iterates schema keys rather than input keys, so a missing key is checked as null
                // and fails unless the field accepts null.
                field.fields.forEach { (key, child) -> checkNode(list, map[key], child, "$path.$key") }
            }
            is Field.ListOf -> {
                val rows = o as? List<*> ?: return fail(list, path, "Liste requise")
                // Each element is checked against the item schema with its index in the path.
                rows.forEachIndexed { index, item -> checkNode(list, item, field.item, "$path[$index]") }
            }
            is Field.Text -> {
                val value = o as? String ?: return fail(list, path, "Texte requis")
                // The length is counted in UTF-16 chars, so some emoji count as two.
                if (value.length > field.max || CONTROL.containsMatchIn(value)) fail(list, path, "Texte trop long ou caractères de contrôle")
            }
            is Field.Num -> {
                val n = o.asNumber()
                // null passes only for nullable fields; otherwise NaN, infinities and out-of-range
                // values fail. Example: oldPrice null fails, price null passes, and price 5
                // passes.
                if ((o != null || !field.nullable) && (n == null || !n.isFinite() || n < field.min || n > field.max)) {
                    // fmt shows 1e12 as "1000000000000" and 0.05 as "0.05" in the message.
                    fail(list, path, "Nombre entre ${fmt(field.min)} et ${fmt(field.max)}")
                }
            }
            is Field.Bool -> if (o !is Boolean) fail(list, path, "Booléen requis")
            is Field.Color -> if (o !is String || !COLOR.matches(o)) fail(list, path, "Couleur canonique #RRGGBB requise")
            is Field.Choice -> if (o !is String || o !in field.options) fail(list, path, "Option non prise en charge")
            is Field.Asset -> {
                val value = o as? String
                // An empty string means no file; any other value must match ASSET_NAME.
                if (value == null || (value.isNotEmpty() && !ASSET_NAME.matches(value))) fail(list, path, "Nom d’asset local invalide")
            }
            is Field.Url -> {
                val value = o as? String ?: return fail(list, path, "Texte requis")
                // An empty string means no link.
                if (value.isNotEmpty() && (!safeUrl(value))) fail(list, path, "Lien HTTPS public sans identifiants requis")
            }
            is Field.Literal -> {
                val n = o.asNumber()
                // toInt truncates, so 1.0 matches version 1.
                if (n == null || n.toInt() != field.value) fail(list, path, "Version non prise en charge")
            }
        }
    }

    // Accepts only HTTPS links with a host, no user info and no whitespace or control characters.
    fun safeUrl(value: String): Boolean {
        // Rejecting every char with code ≤ 32 covers spaces and all C0 controls before parsing;
        // links are capped at 2,048 chars.
        if (value.length > 2_048 || value.any { it.code <= 32 }) return false
        // The URI constructor throws on malformed syntax; runCatching turns that into false.
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        return uri.scheme == "https" && uri.userInfo == null && !uri.host.isNullOrBlank()
    }

    /**
     * Whole values below 1e15 print without ".0": 30000.0 becomes "30000", while 0.05 stays
     * "0.05".
     */
    fun fmt(v: Double) =
        if (v == floor(v) && abs(v) < 1e15) v.toLong().toString() else v.toString()

    /**
     * Rebuilds maps with associate, which keeps insertion order, and lists with map, so the result
     * shares no containers with the input; a non-String key would throw ClassCastException, but
     * validate rejects those first.
     */
    fun deepCopy(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associate { it.key as String to deepCopy(it.value) }
        is List<*> -> v.map(::deepCopy)
        else -> v
    }

}

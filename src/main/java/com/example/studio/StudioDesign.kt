/*
 * Wraps a design document as a nested tree of maps, lists and scalars, and reads and writes it by
 * dotted paths with bracketed list indices. Designs come from the companion factories: defaults,
 * JSON text checked for size and parsed by Moshi, an existing tree, a local draft or a legacy
 * configuration. Most factories keep what StudioSchema.validate returns; fromLocalDraft runs it
 * only to decide whether to accept the draft, then keeps a copy of the parsed input. The getters,
 * set and the array helpers act on the live tree, so edits go unchecked until validated or
 * fromTree runs again.
 */
package com.example.studio

import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.UUID

/**
 * A design document held as a mutable JSON-like tree. Instances are created
 * only through the factories in the companion; edits go through the path
 * accessors and a fresh validated copy is obtained with [validated].
 */
class StudioDesign private constructor(val tree: MutableMap<String, Any?>) {

    /**
     * Wraps StudioSchema.deepCopy of the tree in a new design, without validation.
     */
    fun copy(): StudioDesign = StudioDesign(StudioSchema.deepCopy(tree) as MutableMap<String, Any?>)

    /** Non-throwing structural check; returns the validation issues, empty when valid. */
    fun issues(): List<StudioSchema.Issue> = try { StudioSchema.validate(tree); emptyList() } catch (e: StudioSchema.DesignException) { e.issues }

    /** Re-validates the current tree into a new design. Use after bulk edits. */
    fun validated(): StudioDesign = fromTree(tree)

    // ---- path navigation ------------------------------------------------

    private val segment = Regex("""([A-Za-z0-9_]+)|\[(\d+)]""")

    /**
     * Splits a path into map keys and list indices and skips every other character:
     * "plans[2].name" gives ["plans", 2, "name"]. Dots are never matched, so they only separate
     * names.
     */
    private fun segments(path: String): List<Any> =
        segment.findAll(path).map { m -> if (m.groupValues[1].isNotEmpty()) m.groupValues[1] else m.groupValues[2].toInt() }.toList()

    /**
     * Walks the segments from the root. A missing key, a type mismatch, or an index at or past the
     * list size yields null, the same result as a stored null. An empty path returns the whole
     * tree.
     */
    fun get(path: String): Any? {
        var node: Any? = tree
        for (s in segments(path)) {
            node = when {
                s is String && node is Map<*, *> -> node[s]
                s is Int && node is List<*> && s < node.size -> node[s]
                else -> return null
            }
        }
        return node
    }

    /**
     * Writes one value at [path]; every intermediate node must already exist,
     * otherwise the path is rejected. Full re-validation happens at
     * [validated]/[fromTree].
     */
    fun set(path: String, value: Any?) {
        // Navigates every segment except the last, then assigns through the parent. An empty path
        // makes segs.last() throw NoSuchElementException.
        val segs = segments(path)
        var node: Any? = tree
        for (s in segs.dropLast(1)) {
            node = when {
                s is String && node is Map<*, *> -> node[s]
                s is Int && node is List<*> -> node[s]
                else -> throw IllegalStateException("Chemin invalide : $path")
            }
        }
        // A String segment writes a map entry and adds the key if it is absent. An Int segment
        // replaces an existing list slot and never appends, so the index must be below the list
        // size.
        when (val last = segs.last()) {
            is String -> (node as MutableMap<String, Any?>)[last] = value
            is Int -> (node as MutableList<Any?>)[last] = value
        }
    }

    /**
     * The scalar readers never throw. str gives "" when the value is missing or not a String, and
     * num gives null when it is not a Number. int truncates toward zero (3.9 -> 3) or gives 0.
     * bool is true only for a stored Boolean true.
     */
    fun str(path: String): String = (get(path) as? String) ?: ""
    fun num(path: String): Double? = (get(path) as? Number)?.toDouble()
    fun int(path: String): Int = num(path)?.toInt() ?: 0
    fun bool(path: String): Boolean = (get(path) == true)
    /**
     * list, map and maps return the node held in the tree, so changes to the result edit this
     * design. They throw when the path is absent or holds another type.
     */
    @Suppress("UNCHECKED_CAST")
    fun list(path: String): MutableList<Any?> = get(path) as MutableList<Any?>
    @Suppress("UNCHECKED_CAST")
    fun map(path: String): MutableMap<String, Any?> = get(path) as MutableMap<String, Any?>

    @Suppress("UNCHECKED_CAST")
    fun maps(path: String): List<MutableMap<String, Any?>> = list(path).map { it as MutableMap<String, Any?> }

    // ---- array helpers ----------------------------------------------------

    fun addPlan(
        id: String = newId("plan"),
        name: String = "",
        price: Double? = null,
        duration: String = "",
        description: String = "",
        customText: String = "",
    ): MutableMap<String, Any?> {
        // Starts from StudioSchema's PLAN defaults, overwrites the given fields, appends the plan
        // to "plans" and returns the same map for further edits. Nothing is validated here.
        val node = StudioSchema.defaults(StudioSchema.PLAN) as MutableMap<String, Any?>
        node["id"] = id
        node["name"] = name
        node["price"] = price
        node["duration"] = duration
        node["description"] = description
        node["customText"] = customText
        list("plans").add(node)
        return node
    }

    fun addAdvert(id: String = newId("ad")): MutableMap<String, Any?> {
        // Works like addPlan for an advert: only the id is set, and the node is appended under
        // advertising.items.
        val node = StudioSchema.defaults(StudioSchema.ADVERT) as MutableMap<String, Any?>
        node["id"] = id
        list("advertising.items").add(node)
        return node
    }

    /** All non-empty asset references (`asset`, `fontAsset`, `favicon` values) present in the design. */
    fun assetRefs(): Set<String> {
        // The LinkedHashSet drops duplicate references and keeps the others in the order the walk
        // first meets them.
        val out = LinkedHashSet<String>()
        // Recursive walk. Under a matching key, a non-empty String is collected and not descended
        // into. Every other value is visited, including a non-String under a matching key.
        fun visit(node: Any?) {
            when (node) {
                is Map<*, *> -> node.forEach { (k, v) ->
                    if (k in setOf("asset", "fontAsset", "favicon") && v is String && v.isNotEmpty()) out.add(v)
                    else visit(v)
                }
                is List<*> -> node.forEach(::visit)
                else -> Unit
            }
        }
        visit(tree)
        return out
    }

    fun toJson(pretty: Boolean = false): String = StudioJson.write(tree, pretty)

    companion object {
        // Built on first use. The adapter for Any yields maps, lists, strings, doubles, booleans
        // and nulls.
        private val moshi: Moshi by lazy { Moshi.Builder().build() }

        fun defaults(): StudioDesign = StudioDesign(StudioSchema.defaults() as MutableMap<String, Any?>)

        /** Parses + validates; throws DesignException("JSON invalide")/"Document trop volumineux". */
        fun fromJson(json: String, maxBytes: Int = 2 * 1024 * 1024): StudioDesign {
            // The limit counts UTF-8 bytes, not characters, so with the default of 2,097,152
            // bytes, text made of multi-byte characters is rejected at fewer characters.
            if (json.toByteArray(Charsets.UTF_8).size > maxBytes)
                throw StudioSchema.DesignException(listOf(StudioSchema.Issue("design", "Document trop volumineux")))
            // Parsing is lenient. Any parser exception becomes a single "JSON invalide" issue,
            // while validation issues propagate as DesignException from validate.
            val raw = try { moshi.adapter(Any::class.java).lenient().fromJson(json) } catch (e: Exception) {
                throw StudioSchema.DesignException(listOf(StudioSchema.Issue("design", "JSON invalide")))
            }
            return StudioDesign(StudioSchema.validate(raw) as MutableMap<String, Any?>)
        }

        fun fromTree(tree: Map<String, Any?>): StudioDesign =
            StudioDesign(StudioSchema.validate(tree) as MutableMap<String, Any?>)

        @Throws(IOException::class)
        fun fromLocalDraft(json: String): StudioDesign {
            // Uses the same 2 MiB byte limit, but through require, so an oversize draft throws
            // IllegalArgumentException. Parsing here is strict, and its IOException propagates.
            require(json.toByteArray(Charsets.UTF_8).size <= 2 * 1024 * 1024)
            val raw = moshi.adapter(Any::class.java).fromJson(json)
            try {
                StudioSchema.validate(raw)
            } catch (error: StudioSchema.DesignException) {
                // A draft whose issues all start with one of these message
                // prefixes is still accepted as-is; any other issue rejects it.
                val tolerated = listOf(
                    "Couleur canonique",
                    "Nom du HotSpot requis",
                    "Code pays",
                    "Un dégradé",
                    "Lien HTTPS",
                    "Nombre entre",
                    "Texte trop long",
                )
                // Accepts the draft only when every issue matches a tolerated prefix. For example,
                // issues starting "Texte trop long" and "Nombre entre" pass, but any other message
                // throws IllegalArgumentException with "Structure de brouillon invalide."
                require(
                    error.issues.all { issue ->
                        tolerated.any { prefix -> issue.message.startsWith(prefix) }
                    },
                ) { "Structure de brouillon invalide." }
            }
            val tree = StudioSchema.deepCopy(raw) as MutableMap<String, Any?>
            // Backfill sections missing from the draft with their defaults.
            for (field in listOf("layout", "visibility", "login", "slideshow")) {
                // Fills only absent keys; a section present as null or only partly filled is kept
                // as it is.
                if (!tree.containsKey(field)) tree[field] = StudioSchema.defaults(StudioSchema.DESIGN.fields.getValue(field))
            }
            return StudioDesign(tree)
        }

        /**
         * Imports a legacy single-screen configuration into a validated design.
         * Each non-blank tariff line becomes a plan with a deterministic id;
         * prices are not deduced from the free text.
         */
        fun migrateLegacy(
            name: String,
            welcome: String,
            contact: String,
            tariffs: String,
            accent: String,
            location: String,
        ): StudioDesign {
            val d = defaults()
            // A blank name keeps the default wifi name. The name is cut to 100 characters, so the
            // 120 limit on title never shortens it further.
            val wifiName = (if (name.isBlank()) d.str("info.wifiName") else name).take(100)
            d.set("info.wifiName", wifiName)
            d.set("title", wifiName.take(120))
            if (welcome.isNotBlank()) d.set("info.welcome", welcome.take(1000))
            // contact fills both the phone (first 50 characters) and customText (first 3000
            // characters).
            d.set("info.phone", contact.take(50))
            d.set("info.customText", contact.take(3000))
            d.set("info.address", location.take(250))
            // An accent that does not match StudioSchema.COLOR is ignored, and the default primary
            // colour stays.
            if (StudioSchema.COLOR.matches(accent)) d.set("palette.primary", accent)
            // Default plans are cleared so that only imported tariff lines remain.
            d.list("plans").clear()
            // Indices count only non-blank lines: "A", "", "B" give legacy-1 and legacy-2.
            tariffs.lines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
                d.addPlan(
                    id = "legacy-${i + 1}",
                    name = line.take(100),
                    price = null,
                    description = line.take(1000),
                    customText = "Texte importé : prix commercial non déduit automatiquement.",
                )
            }
            // Final validation throws DesignException if the imported values break the schema.
            return fromTree(d.tree)
        }

        // Joins the prefix, a dash and the first 12 hex digits of a random UUID with its dashes
        // removed, e.g. "plan-" followed by 12 hex characters.
        fun newId(prefix: String): String =
            prefix + "-" + UUID.randomUUID().toString().replace("-", "").take(12)
    }
}

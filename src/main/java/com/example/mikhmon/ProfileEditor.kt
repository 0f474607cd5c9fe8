/*
 * Plans a rewrite of a profile's on-login script from a requested Mikhmon configuration without
 * applying it. plan validates prices, expiry mode and validity, then compares the current script
 * with the generated and legacy forms rebuilt from its own parsed values. A blank, matching or
 * explicitly replaced script is regenerated whole and reported with manageExpiry true. Any other
 * script is external: only its header and the price and validity spots it can recognise are
 * patched in place, with manageExpiry false, and refusals surface as exceptions.
 */
package com.example.mikhmon

import com.example.mikrotik.RouterOsTime

object ProfileEditor {
    /**
     * Captures the comma-led quoted string of a :put header, with or without parentheses and
     * semicolon; group 1 of `:put (",rem,1000,30d");` is `,rem,1000,30d`.
     */
    val header = Regex(""":put\s*(?:\(\s*)?"(,[^"]*)"\s*\)?\s*;?""", RegexOption.IGNORE_CASE)

    fun plan(
        original: String,
        requested: MikhmonScripts.OnLoginConfig,
        replaceCustom: Boolean = false,
        isoClock: Boolean = true
    ): ProfileEdit {
        require(requested.expMode in setOf("0", "rem", "remc", "ntf", "ntfc"))
        // Each price must parse as a finite number of zero or more, so "NaN", "-1" and "" are
        // rejected.
        require(listOf(requested.price, requested.sPrice).all { price ->
            val value = price.toDoubleOrNull()
            value != null && value.isFinite() && value >= 0.0
        }) { "Prix invalide." }
        val validity = RouterOsTime.optional(requested.validity)
        val sanitized = requested.copy(validity = validity.orEmpty())
        if (sanitized.expMode != "0") require(sanitized.validity.isNotBlank()) { "Ce mode d'expiration exige une validité." }
        val parsed = MikhmonScripts.parseOnLogin(original)
        // A non-empty script that is neither the generated nor the legacy form is external:
        // only its Mikhmon header and recognised assignments are patched in place.
        if (original.isNotBlank() &&
            original != MikhmonScripts.buildOnLoginScript(parsed) &&
            original != MikhmonScripts.buildLegacyOnLoginScript(parsed) &&
            !replaceCustom
        ) {
            // Detects `$date` sliced at positions 7 11 or 0 3; with isoClock and an active expiry
            // mode, such an external script is refused unless replaceCustom is set.
            val v6Clock = Regex("""(?::pick|:pic)\s+\${'$'}date\s+(?:7\s+11|0\s+3)(?=\s|\])""")
            require(!(isoClock && sanitized.expMode != "0" && v6Clock.containsMatchIn(original))) {
                "Ce script externe découpe encore l’horloge au format v6. Sur ce routeur ISO, confirmez le remplacement de on-login dans le profil, puis Enregistrer. L’original sera sauvegardé ; ses fonctions personnalisées doivent être vérifiées."
            }
            if (parsed == sanitized) return ProfileEdit(original, false, "Script existant conservé sans modification.")
            val match = header.find(original)
                ?: error("Script non reconnu : les champs réseau restent modifiables. Pour changer sa tarification ou sa validité, confirmez explicitement le remplacement de on-login.")
            // Patching touches only price, validity and header fields, so a different mode or lock
            // must go through replacement.
            require(parsed.expMode == sanitized.expMode && parsed.lock == sanitized.lock) {
                "Le changement de mode ou de verrouillage exige le remplacement explicite du script existant."
            }
            val before = original.substring(0, match.range.first)
            var rest = original.substring(match.range.last + 1)

            // Rewrites `:local <key> <old>` assignments in the script body, keeping quotes or parentheses.
            fun patchAssignments(
                key: String,
                oldValue: String,
                newValue: String
            ): Int {
                var hits = 0
                // The old value matches quoted, parenthesised or bare, and only when followed by
                // ;, a newline or }; so `:local price "1000";` becomes `:local price "1500";`
                // while `10000` is left alone.
                val valuePattern = """(?:"${ Regex.escape(oldValue) }"|\(\s*${ Regex.escape(oldValue) }\s*\)|${ Regex.escape(oldValue) })(?=\s*[;\r\n}])"""
                rest = Regex(
                    """(:local\s+(?:$key)\s+)$valuePattern""",
                    RegexOption.IGNORE_CASE
                ).replace(rest) { found ->
                    hits++
                    found.groupValues[1] + found.value.removePrefix(found.groupValues[1]).let {
                        when {
                            it.startsWith("(") -> "($newValue)"
                            it.startsWith("\"") -> "\"$newValue\""
                            else -> newValue
                        }
                    }
                }
                return hits
            }

            if (parsed.price != sanitized.price) {
                var priceHits = patchAssignments("price|prix", parsed.price, sanitized.price)
                // Also rewrites the price inside -|- delimited text after `$user-|-` or after
                // `-|-" . "`, for example `-|-" . "1000-|-` becomes `-|-" . "1500-|-`.
                rest = Regex("(\\\$user-\\|-|-\\|-\"?\\s*\\.\\s*\")" + Regex.escape(parsed.price) + "(?=-\\|-)")
                    .replace(rest) { found ->
                        priceHits++
                        found.groupValues[1] + sanitized.price
                    }
                // For remc and ntfc an unfound price is an error; other modes accept zero hits.
                require(!(priceHits <= 0 && parsed.expMode in setOf("remc", "ntfc"))) {
                    "Le prix exécuté n'a pas été identifié avec certitude. Examinez le remplacement explicite proposé."
                }
            }
            if (parsed.validity != sanitized.validity) {
                var validityHits = patchAssignments("validity|uptime", parsed.validity, sanitized.validity)
                // interval= values are re-emitted quoted and counted; the -|- occurrences below
                // are rewritten but not counted, so at least one assignment or interval must
                // change.
                rest = Regex("(interval\\s*=\\s*)(?:\"" + Regex.escape(parsed.validity) + "\"|" + Regex.escape(parsed.validity) + ")(?=\\s|;|\\])")
                    .replace(rest) { found ->
                        validityHits++
                        found.groupValues[1] + "\"" + sanitized.validity + "\""
                    }
                rest = Regex("(-\\|-)" + Regex.escape(parsed.validity) + "(?=-\\|-|\")")
                    .replace(rest) { found ->
                        found.groupValues[1] + sanitized.validity
                    }
                require(validityHits > 0) {
                    "Le calcul de validité n'a pas été identifié avec certitude. Examinez le remplacement explicite proposé."
                }
            }
            // Group 1 starts with a comma, so field 0 is empty; after padding to eight,
            // `,rem,1000,30d` gives 1=rem, 2=1000, 3=30d and blanks for 4 to 7, and fields 5 and 7
            // keep whatever they held.
            val fields = match.groupValues[1].split(',').toMutableList()
            while (fields.size < 8) fields.add("")
            fields[1] = sanitized.expMode
            fields[2] = sanitized.price
            fields[3] = sanitized.validity
            // Only overwrite the selling price when it is empty or numeric.
            if (fields[4].isBlank() || fields[4].toDoubleOrNull() != null) fields[4] = sanitized.sPrice
            fields[6] = sanitized.lock
            // The header is always written back in parenthesised, semicolon-terminated form,
            // whatever form it had.
            val newHeader = ":put (\"" + fields.joinToString(",") + "\");"
            return ProfileEdit(
                before + newHeader + rest, false,
                "Paramètres Mikhmon reconnus mis à jour ; le reste du script et son expiration restent en place."
            )
        }
        // Blank, generated, legacy or explicitly replaced scripts are regenerated whole, honouring
        // isoClock.
        return ProfileEdit(
            MikhmonScripts.buildOnLoginScript(sanitized, isoClock), true,
            if (replaceCustom) {
                "Remplacement explicite de on-login ; original sauvegardé. Les fonctions personnalisées de ce script ne seront pas conservées."
            } else {
                "Script géré par KAWAR ; les tickets déjà utilisés ne sont pas réécrits."
            }
        )
    }
}

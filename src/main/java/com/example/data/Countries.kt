package com.example.data

import java.text.Collator
import java.util.Locale

/** Liste des pays ISO 3166-1 affichée avec le drapeau et le nom français. */
object Countries {

    /**
     * The flag maps each letter onto the regional indicators from 0x1F1E6, so "FR" gives 0x1F1EB
     * 0x1F1F7; only uppercase A–Z codes give a valid flag.
     */
    data class Country(
        /** Code ISO 3166-1 alpha-2 (ex: "FR"). */
        val code: String,
        /** Nom français affiché (ex: "France"). */
        val name: String
    ) {
        /** Emoji drapeau (symboles Unicode d'indicateur régional). */
        val flag: String
            get() = code.map { char ->
                String(Character.toChars(char.code - 'A'.code + 0x1F1E6))
            }.joinToString("")

        /** "🇫🇷 France" : drapeau suivi du nom. */
        val label: String
            get() = "$flag $name"
    }

    /** Tous les pays connus du système, nommés en français, triés alphabétiquement. */
    val all: List<Country> by lazy {
        // Codes come from the JVM's ISO list; the French collator orders accented names (e.g.
        // "Égypte") next to their base letter instead of after "Z".
        Locale.getISOCountries()
            .map { code -> Country(code = code, name = Locale("", code).getDisplayCountry(Locale.FRENCH)) }
            .sortedWith { a, b -> Collator.getInstance(Locale.FRENCH).compare(a.name, b.name) }
    }

    /** Retrouve le libellé "🇫🇷 France" correspondant à un nom ou code de pays enregistré. */
    fun label(name: String): String =
        all.firstOrNull { it.name.equals(name, ignoreCase = true) || it.code.equals(name, ignoreCase = true) }
            ?.label ?: name
}

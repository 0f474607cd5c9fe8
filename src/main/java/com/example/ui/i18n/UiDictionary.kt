package com.example.ui.i18n

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class UiDictionary(context: Context) {
	private val entries = JSONObject(context.assets.open("i18n.json").bufferedReader().use { it.readText() })
		.also { root ->
			// Extra assets are merged into the base dictionary; their values override
			// per language on any key collision. A missing or broken asset is skipped.
			for (name in arrayOf("i18n-vpn.json", "i18n-193.json", "i18n-ar.json", "i18n-194.json", "i18n-195.json")) {
				// Each asset is merged independently; a failure partway through keeps whatever
				// keys were already copied from it.
				runCatching {
					val extra = JSONObject(context.assets.open(name).bufferedReader().use { it.readText() })
					for (source in extra.keys()) {
						val languages = extra.getJSONObject(source)
						val target = root.optJSONObject(source) ?: JSONObject().also { root.put(source, it) }
						for (lang in languages.keys()) target.put(lang, languages.getString(lang))
					}
				}
			}
		}

	/** Templates ("…{}…{}…") as compiled (regex, key), longest literal pattern
	 *  first so the most specific template wins. Compiled once on first use
	 *  and shared across languages (lookup reads per-language values by key). */
	private val templates: List<Pair<Regex, String>> by lazy {
		entries.keys().asSequence()
			.filter { it.contains("{}") }
			.sortedByDescending { it.replace("{}", "").length }
			.map { source ->
				val pattern = "^" + source.split("{}").joinToString("(.+?)") { Regex.escape(it) } + "$"
				Regex(pattern, RegexOption.DOT_MATCHES_ALL) to source
			}
			.toList()
	}

	/** (lang, source) → translated. */
	private val cache = ConcurrentHashMap<String, String>()

	fun translate(source: String, language: AppLanguage): String {
		// French is the source language, so it and blank text are returned untouched and never
		// cached.
		if (language == AppLanguage.FRENCH || source.isBlank()) return source
		// The NUL separator keeps language and source apart, so "en"+"x" can never collide with
		// another pair.
		val key = language.code + "\u0000" + source
		cache[key]?.let { return it }
		val out = lookup(source, language)
		// Clearing everything past 6000 entries bounds memory at the cost of recomputing hot
		// entries.
		if (cache.size > 6000) cache.clear()
		cache[key] = out
		return out
	}

	private fun lookup(source: String, language: AppLanguage): String {
		entries.optJSONObject(source)?.let { languages ->
			val direct = languages.optString(language.code)
			// A blank translation counts as missing and falls through to templates.
			if (direct.isNotBlank()) return direct
		}

		// No direct entry: try the {} templates, only for reasonably sized text
		// containing at least one letter.
		if (source.length !in 5..400 || source.none { it.isLetter() }) return source

		for ((pattern, key) in templates) {
			val groups = pattern.matchEntire(source) ?: continue
			val translated = entries.getJSONObject(key).optString(language.code)
			if (translated.isNotBlank()) {
				// Substitute {} in order and {n} by group index; the lambda form
				// keeps captured "$" literal.
				var i = 0
				// Example: source "Hello Ana, 3 new" matching "Hello {}, {} new" gives groups Ana
				// and 3; "{2} for {1}" yields "3 for Ana". An out-of-range index becomes empty.
				return SLOT.replace(translated) { match ->
					val index = match.groupValues[1].toIntOrNull() ?: (++i)
					groups.groupValues.getOrElse(index) { "" }
				}
			}
		}
		// With no usable template the source text itself is returned, and that result is cached
		// too.
		return source
	}

	private companion object {
		val SLOT = Regex("""\{(\d*)\}""")
	}
}

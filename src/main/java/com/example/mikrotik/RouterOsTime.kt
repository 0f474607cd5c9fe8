/*
 * Parses user-entered durations into RouterOS time strings and builds hotspot user payloads.
 * toRouterOsTime reduces clock or unit input to a count of seconds, then rewrites that count from
 * the largest unit down. seconds and optional build on its Result, and userPayload uses optional
 * for limit-uptime. maskedPayload turns a payload into JSON with the listed keys hidden.
 */
package com.example.mikrotik

import org.json.JSONObject

internal object RouterOsTime {
    /** Accepts H:MM[:SS] or unit tokens (w, d/j, h, m/min/mn, s) and normalises them to RouterOS form. */
    fun toRouterOsTime(input: String): Result<String> = runCatching {
        val raw = input.trim().lowercase().replace(Regex("\\s+"), "")
        if (raw.isEmpty() || ',' in raw) throw TimeParseError()
        val total = if (':' in raw) {
            // Minutes and seconds need exactly two digits, so "1:5" is rejected while "1:30" gives
            // 5400 seconds.
            if (!Regex("""\d{1,8}:\d{2}(:\d{2})?""").matches(raw)) throw TimeParseError()
            val parts = raw.split(':').map { it.toLongOrNull() ?: throw TimeParseError() }
            if (parts[1] > 59 || (parts.getOrElse(2) { 0 } > 59)) throw TimeParseError()
            parts[0] * 3600 + parts[1] * 60 + parts.getOrElse(2) { 0 }
        } else {
            val tokens = Regex("""(\d+)(min|mn|[wdjhms])""").findAll(raw).toList()
            // The matched tokens must rebuild the whole string, so leftover characters such as
            // "2x" or "h1" are rejected.
            if (tokens.isEmpty() || tokens.joinToString("") { it.value } != raw) throw TimeParseError()
            val units = linkedSetOf<String>()
            tokens.sumOf {
                val unit = when (it.groupValues[2]) { "j" -> "d"; "min", "mn" -> "m"; else -> it.groupValues[2] }
                // Each unit may appear once after aliases are merged, so "1d2j" is rejected.
                if (!units.add(unit)) throw TimeParseError()
                val amount = it.groupValues[1].toLongOrNull() ?: throw TimeParseError()
                val factor = when (unit) { "w" -> 604_800L; "d" -> 86_400L; "h" -> 3_600L; "m" -> 60L; else -> 1L }
                // Caps each term within Int range; for weeks the amount may be at most 3550.
                if (amount > Int.MAX_VALUE / factor) throw TimeParseError()
                amount * factor
            }
        }
        // Rejects zero, and sums of several terms that exceed Int range.
        if (total !in 1L..2_147_483_647L) throw TimeParseError()
        buildString {
            var value = total
            // Units with a zero count are skipped; 90061 seconds becomes "1d1h1m1s".
            listOf(604_800L to "w", 86_400L to "d", 3_600L to "h", 60L to "m", 1L to "s").forEach { (size, suffix) ->
                if (value >= size) { append(value / size, suffix); value %= size }
            }
        }
    }

    /**
     * Re-reads the normalised form, so "1:30" becomes "1h30m" and then 5400; invalid input gives
     * null.
     */
    fun seconds(input: String): Long? = toRouterOsTime(input).getOrNull()?.let {
        Regex("""(\d+)([wdhms])""").findAll(it).sumOf { match ->
            val value = match.groupValues[1].toLong()
            value * when (match.groupValues[2]) { "w" -> 604_800L; "d" -> 86_400L; "h" -> 3_600L; "m" -> 60L; else -> 1L }
        }
    }

    /**
     * Blank input gives null, while invalid input rethrows the TimeParseError.
     */
    fun optional(input: String): String? = input.takeIf { it.isNotBlank() }?.let(::toRouterOsTime)?.getOrThrow()

    fun userPayload(name: String, password: String, profile: String, time: String, data: String, comment: String): Map<String, String> =
        linkedMapOf(
            "name" to name,
            "password" to password,
            "profile" to profile,
            "comment" to comment,
        ).apply {
            optional(time)?.let { this["limit-uptime"] = it }
            if (data.isNotBlank()) {
                val bytes = data.toLongOrNull()
                // Data must be a positive whole number of bytes; otherwise an
                // IllegalArgumentException is thrown, and the original text is stored.
                require(bytes != null && bytes > 0) { "La limite de données doit être un nombre d'octets positif." }
                this["limit-bytes-total"] = data
            }
        }

    fun maskedPayload(payload: Map<String, String>): String {
        val sensitive = setOf("name", "password", "mac-address", "email", "address", "on-login", "source", "on-event")
        // Only values under the listed keys are replaced; profile, comment and limits appear as
        // given.
        return JSONObject(payload.mapValues { (key, value) -> if (key in sensitive) "***" else value }).toString()
    }
}

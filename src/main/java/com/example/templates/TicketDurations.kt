/*
 * Parses duration text into seconds and renders it as a localized phrase in French, English,
 * Arabic or Hausa. The human method maps empty or zero input to the word for unlimited, parses the
 * text with seconds, and then chooses either a whole-week form or a day, hour and minute
 * breakdown. Each unit goes through unit, which applies the plural rules and word order for the
 * language.
 */
package com.example.templates

object TicketDurations {
    private data class Words(
        val week: Pair<String, String>,
        val day: Pair<String, String>,
        val hour: Pair<String, String>,
        val minute: Pair<String, String>,
        val unlimited: String,
        val numberAfter: Boolean = false
    )

    private val FR = Words("semaine" to "semaines", "jour" to "jours", "heure" to "heures", "minute" to "minutes", "Illimité")
    private val EN = Words("week" to "weeks", "day" to "days", "hour" to "hours", "minute" to "minutes", "Unlimited")
    private val AR = Words("أسبوع" to "أسابيع", "يوم" to "أيام", "ساعة" to "ساعات", "دقيقة" to "دقائق", "غير محدود")
    /**
     * Only Hausa sets numberAfter, so its phrases put the number after the word, as in "kwana 2".
     */
    private val HA = Words("mako" to "makonni", "kwana" to "kwanaki", "awa" to "awoyi", "minti" to "mintuna", "Mara iyaka", true)
    /**
     * This map is keyed by the singular word. A word missing from it falls back to "2" followed by
     * the plural.
     */
    private val arDual = mapOf("يوم" to "يومان", "أسبوع" to "أسبوعان", "ساعة" to "ساعتان", "دقيقة" to "دقيقتان")

    /**
     * Any language code other than en, ar or ha falls back to French.
     */
    private fun words(lang: String) = when (lang) { "en" -> EN; "ar" -> AR; "ha" -> HA; else -> FR }

    // Arabic: dual form for 2, plural for 3..10; Hausa always uses the singular
    private fun unit(n: Long, w: Pair<String, String>, lang: String, all: Words): String {
        // In Arabic, a count of 1 or of 11 and above takes the singular.
        if (lang == "ar" && n == 2L) return arDual[w.first] ?: "2 ${w.second}"
        val many = when {
            lang == "ar" -> n in 3..10
            lang == "ha" -> false
            else -> n >= 2
        }
        val word = if (many) w.second else w.first
        return if (all.numberAfter) "$word $n" else "$n $word"
    }

    // Accepts plain seconds, "[Nd ]H:MM:SS" or unit sequences like "1w2d3h"
    fun seconds(v: String): Long? {
        var text = v.trim().lowercase()
        // A bare integer is taken as seconds, including negatives such as "-5", which human then
        // treats as unlimited.
        text.toLongOrNull()?.let { return it }
        var days = 0L
        // The day prefix needs trailing whitespace. For example, "2d 1:30:00" gives 172800 + 5400
        // = 178200.
        Regex("^(\\d+)d\\s+").find(text)?.let {
            days = it.groupValues[1].toLong() * 86_400
            text = text.substring(it.range.last + 1)
        }
        // Minutes and seconds are not range-checked, so "0:99:00" is accepted as 5940.
        Regex("^(\\d{1,3}):(\\d{2}):(\\d{2})$").find(text)?.let {
            return days + it.groupValues[1].toLong() * 3_600 + it.groupValues[2].toLong() * 60 + it.groupValues[3].toLong()
        }
        // Days stripped by the prefix are kept. For example, "1d 2h" leaves "2h", which gives
        // 86400 + 7200.
        if (!Regex("^(\\d+[wdhms])+$").matches(text)) return null
        Regex("(\\d+)([wdhms])").findAll(text).forEach {
            val amount = it.groupValues[1].toLong()
            // For example, "1w2d3h" gives 604800 + 172800 + 10800 = 788400.
            days += amount * when (it.groupValues[2]) { "w" -> 604_800; "d" -> 86_400; "h" -> 3_600; "m" -> 60; else -> 1 }
        }
        return days
    }

    fun human(raw: String, lang: String): String? {
        val value = raw.trim()
        val w = words(lang)
        if (value.isEmpty() || value in setOf("0", "0s", "00:00:00", "0:00:00", "none")) return w.unlimited
        val total = seconds(value) ?: return null
        if (total <= 0) return w.unlimited
        val parts = mutableListOf<String>()
        // Only exact multiples of 1 to 4 weeks use the week word. For example, 1209600 gives "2
        // weeks", while 5 weeks falls through to "35 days".
        if (total % 604_800 == 0L && total / 604_800L in 1..4) return unit(total / 604_800, w.week, lang, w)
        val days = total / 86_400
        val hours = total % 86_400 / 3_600
        val minutes = total % 3_600 / 60
        if (days > 0) parts += unit(days, w.day, lang, w)
        if (hours > 0) parts += unit(hours, w.hour, lang, w)
        // Minutes appear only when there are no days, and seconds are never shown. For example,
        // 90000 gives "1 day 1 hour", while 45 leaves parts empty and returns null.
        if (minutes > 0 && days == 0L) parts += unit(minutes, w.minute, lang, w)
        return parts.joinToString(" ").takeIf { it.isNotBlank() }
    }
}

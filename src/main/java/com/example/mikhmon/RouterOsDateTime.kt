/*
 * Reads RouterOS date and time strings and compares them in UTC, independent of the device's zone.
 * normalizeDate underlies everything, turning ISO or month-name dates into yyyy-MM-dd. timestamp
 * adds a clock time to give epoch milliseconds. Day, month and expiry checks return false or null
 * rather than throwing when a value cannot be read.
 */
package com.example.mikhmon

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object RouterOsDateTime {
    fun normalizeDate(value: String): String? {
        val trimmed = value.trim()
        val input = when {
            trimmed.matches(Regex("""\d{4}-\d{2}-\d{2}""")) -> "yyyy-MM-dd" to trimmed
            trimmed.matches(Regex("""[A-Za-z]{3}/\d{2}/\d{4}""")) -> "MMM/dd/yyyy" to trimmed
            else -> return null
        }
        // Strict parsing rejects impossible days, such as a 31st in a 30-day month, instead of
        // rolling them over.
        val parser = SimpleDateFormat(input.first, Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val position = ParsePosition(0)
        val parsed = parser.parse(input.second, position) ?: return null
        if (position.index != input.second.length) return null
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(parsed)
    }

    fun timestamp(value: String): Long? {
        val parts = value.trim().split(Regex("""\s+"""))
        if (parts.size != 2 || !parts[1].matches(Regex("""\d{2}:\d{2}:\d{2}"""))) return null
        val date = normalizeDate(parts[0]) ?: return null
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse("$date ${parts[1]}")?.time
        }.getOrNull()
    }

    fun sameDay(first: String, second: String): Boolean {
        val left = normalizeDate(first) ?: return false
        return left == normalizeDate(second)
    }

    fun sameMonth(first: String, second: String): Boolean {
        // take(7) keeps only the year and month of the normalised form.
        val left = normalizeDate(first)?.take(7) ?: return false
        return left == normalizeDate(second)?.take(7)
    }

    fun expired(comment: String, routerClock: Map<String, String>): Boolean? {
        val expiration = if (TicketMetadata.parse(comment) != null) {
            comment.substringAfter("|EX=", "").substringBefore('|')
        } else {
            comment
        }
        // Only one trailing N or X marker is removed; a missing EX field leaves empty text, which
        // gives null.
        val expected = timestamp(expiration.trim().removeSuffix(" N").removeSuffix(" X")) ?: return null
        // A missing date or time key interpolates as the text null, which fails parsing and yields
        // null.
        val current = timestamp("${routerClock["date"]} ${routerClock["time"]}") ?: return null
        // The exact expiry second already counts as expired.
        return expected <= current
    }
}

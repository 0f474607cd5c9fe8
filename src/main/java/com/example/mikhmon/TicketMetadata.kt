/*
 * Builds and reads the pipe-separated comment stored on hotspot users. create writes six fields:
 * point id, batch, price, profile, UTC creation time and a marker. parse checks those fields and
 * splits them back into a TicketMetadata. Free-text fields are percent-escaped so a literal pipe
 * never changes the field count. sale and printedPrice also read "|FL=" and "|SP=" segments that
 * may follow inside the sixth field, and inStock decides from user attributes whether a ticket is
 * still unsold.
 */
package com.example.mikhmon

import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikrotik.RouterOsTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class TicketMetadata(
    val pointCode: String,
    val batch: String,
    val price: Double,
    val profile: String,
    val created: String,
    val optional: String
) {
    companion object {
        /**
         * An explicit "|SP=number|" segment anywhere in the comment wins, so "|SP=15|" beats a
         * stored 10.0. Otherwise the parsed price is used, and a comment that neither matches nor
         * parses returns fallback.
         */
        fun printedPrice(comment: String, fallback: String): String {
            Regex("""\|SP=([0-9]+(?:\.[0-9]+)?)\|""")
                .find(comment)?.groupValues?.get(1)?.let { return it }
            return parse(comment)?.price?.toString() ?: fallback
        }

        /**
         * Percent is escaped first so the later %7C escape stays unambiguous; unfield undoes the
         * two in the opposite order.
         */
        private fun field(value: String) = value
            .replace("%", "%25")
            .replace("|", "%7C")
            .replace("\n", " ")

        private fun unfield(value: String) = value
            .replace("%7C", "|")
            .replace("%25", "%")

        fun create(
            point: SalesPoint?,
            batch: String,
            price: String,
            profile: String,
            now: Date = Date()
        ): String {
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val created = utc.format(now)
            val marker = SalesPointTag.append("KC1:", point)
            // Runs of whitespace in the batch collapse to one dash, so "  lot  A " becomes
            // "lot-A". A price that is not a finite non-negative number, such as "-5" or "abc", is
            // written as "0".
            val value = listOf(
                point?.id ?: "NONE",
                field(batch.trim().replace(Regex("\\s+"), "-")),
                price.toDoubleOrNull()
                    ?.takeIf { it.isFinite() && it >= 0.0 }
                    ?.toString() ?: "0",
                field(profile),
                created,
                marker
            )
            return value.joinToString("|")
        }

        fun parse(comment: String): TicketMetadata? {
            // limit = 6 keeps any later pipes inside the sixth field, which is where the |FL= and
            // |SP= segments sit.
            val fields = comment.split('|', limit = 6)
            if (fields.size != 6 || !fields[5].startsWith("KC1:")) return null
            if (!fields[0].matches(Regex("[A-Za-z0-9_-]{1,64}"))) return null
            val price = fields[2].toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
            if (!fields[4].matches(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}Z"""))) {
                return null
            }
            return TicketMetadata(
                fields[0],
                unfield(fields[1]),
                price,
                unfield(fields[3]),
                fields[4],
                fields[5]
            )
        }

        fun sale(user: Map<String, String>): MikhmonScripts.SaleRecord? {
            val comment = user["comment"].orEmpty()
            val metadata = parse(comment) ?: return null
            // Takes the text between "|FL=" and the next pipe. It must contain a T, and its date
            // and time halves joined by a space must be accepted by RouterOsDateTime.timestamp, or
            // no sale is reported.
            val expiry = comment.substringAfter("|FL=", "").substringBefore('|')
            if (!expiry.contains('T')) return null
            val date = expiry.substringBefore('T')
            val time = expiry.substringAfter('T')
            if (RouterOsDateTime.timestamp("$date $time") == null) return null
            return MikhmonScripts.SaleRecord(
                date = date,
                time = time,
                user = user["name"].orEmpty(),
                price = metadata.price,
                ip = "",
                mac = "",
                validity = "",
                profile = metadata.profile,
                comment = comment,
                scriptName = "user:${user["name"]}:$expiry",
                scriptId = user[".id"].orEmpty()
            )
        }

        fun inStock(user: Map<String, String>): Boolean {
            val uptime = user["uptime"].orEmpty()
            // A user is in stock only when it is not disabled and has zero uptime. Its comment
            // must also have no |FL= or |EX= segment and must not be parsable by
            // RouterOsDateTime.timestamp.
            return user["disabled"] !in setOf("true", "yes") &&
                    (uptime in setOf("0", "0s", "00:00:00") ||
                    RouterOsTime.seconds(uptime) == 0L) &&
                !(user["comment"].orEmpty().contains("|FL=") ||
                    user["comment"].orEmpty().contains("|EX=") ||
                    RouterOsDateTime.timestamp(user["comment"].orEmpty()) != null)
        }
    }
}

/*
 * Turns raw user records, given as string maps, into display values: a stable color per profile, a
 * state color, French duration and byte labels, and a UserValidity. validity reads limits and
 * counters through RouterOsTime and expiry dates through RouterOsDateTime. It measures them
 * against the router's own clock and formats the result with duration and bytes. The object holds
 * no mutable state.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

import com.example.mikhmon.RouterOsDateTime
import com.example.mikhmon.TicketMetadata
import com.example.mikrotik.RouterOsTime

import java.util.Locale

object UserPresentation {
    private val profileColors = listOf(
        Color(0xff2563eb), Color(0xff059669), Color(0xffd97706), Color(0xff7c3aed),
        Color(0xffdb2777), Color(0xff0891b2), Color(0xff65a30d), Color(0xffdc2626)
    )

    fun profileColor(profile: String): Color {
        val key = profile.trim().lowercase()
        // Trimming and lowercasing give "Gold " and "gold" the same color; mod, unlike %, keeps
        // the index non-negative when hashCode is negative.
        return profileColors[key.hashCode().mod(profileColors.size)]
    }

    fun stateColor(state: UserState, ok: Color, warn: Color, danger: Color, info: Color, muted: Color) = when (state) {
        UserState.STOCK -> info
        UserState.ACTIVE -> ok
        UserState.EXHAUSTED -> warn
        UserState.EXPIRED -> danger
        UserState.DISABLED -> muted
    }

    fun duration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        val days = s / 86400L
        val hours = (s % 86400L) / 3600L
        val mins = (s % 3600L) / 60L
        // Only the two largest units are shown. For example, 90061 s is 1 day with 3661 s left, so
        // the result is "1 j 1 h". Negative input is clamped to 0 and gives "moins d'1 min".
        return when {
            days > 0 -> "${days} j ${hours} h"
            hours > 0 -> "${hours} h ${mins} min"
            mins > 0 -> "${mins} min"
            else -> "moins d'1 min"
        }
    }

    /**
     * Uses binary units, so 5_242_880 shifted right by 20 gives "5 Mo". Only gigabytes keep one
     * decimal, with a French decimal comma. Anything under 1024 shows "0 Ko".
     */
    fun bytes(b: Long): String = when {
        b >= 1_073_741_824L -> String.format(Locale.FRANCE, "%.1f Go", b / 1_073_741_824.0)
        b >= 1_048_576L -> "${b shr 20} Mo"
        else -> "${b shr 10} Ko"
    }

    fun validity(user: Map<String, String>, routerClock: Map<String, String>): UserValidity {
        val disabled = user["disabled"] in setOf("true", "yes")
        val comment = user["comment"].orEmpty()
        val uptime = RouterOsTime.seconds(user["uptime"].orEmpty()) ?: 0L
        // Zero or unparseable limits become null, so their branch is skipped rather than dividing
        // by zero later.
        val limitTime = RouterOsTime.seconds(user["limit-uptime"].orEmpty())?.takeIf { it > 0 }
        val quotaBytes = user["bytes-in"]?.toLongOrNull().orZero() + user["bytes-out"]?.toLongOrNull().orZero()
        val limitBytes = user["limit-bytes-total"]?.toLongOrNull()?.takeIf { it > 0 }
        // A ticket counts as unused when its metadata marks it as in stock, or when it has no
        // uptime and no traffic.
        val neverUsed = TicketMetadata.inStock(user) || (uptime == 0L && quotaBytes == 0L)
        val metadata = TicketMetadata.parse(comment)
        // With ticket metadata the expiry date sits in the "|EX=" field, otherwise the whole comment is the date
        val absolute = (if (metadata != null) comment.substringAfter("|EX=", "").substringBefore('|') else comment)
            .trim().removeSuffix(" N").removeSuffix(" X")
        val expiresAt = RouterOsDateTime.timestamp(absolute)
        val reference = RouterOsDateTime.timestamp("${routerClock["date"]} ${routerClock["time"]}")

        // An absolute expiry takes precedence over a time limit, which takes precedence over a
        // byte limit. Only the expiry branch ignores neverUsed, so an unused ticket past its date
        // is EXPIRED.
        return when {
            expiresAt != null && reference != null -> {
                val remaining = (expiresAt - reference) / 1000L
                val state = if (disabled) UserState.DISABLED else if (remaining <= 0) UserState.EXPIRED else UserState.ACTIVE
                UserValidity(state, if (remaining <= 0) "Expiré" else "Expire dans ${duration(remaining)}", null)
            }
            limitTime != null -> {
                val remaining = limitTime - uptime
                val state = if (disabled) UserState.DISABLED else if (neverUsed) UserState.STOCK else if (remaining <= 0) UserState.EXHAUSTED else UserState.ACTIVE
                val label = if (neverUsed) "Validité : ${duration(limitTime)}" else if (remaining <= 0) "Temps épuisé" else "Reste ${duration(remaining)}"
                // The fraction is the share left. For example, a 3600 s limit with 900 s used
                // gives 0.75 and "Reste 45 min". Clamping keeps overuse at 0.
                UserValidity(state, label, (remaining.toFloat() / limitTime).coerceIn(0f, 1f))
            }
            limitBytes != null -> {
                val remaining = limitBytes - quotaBytes
                val state = if (disabled) UserState.DISABLED else if (neverUsed) UserState.STOCK else if (remaining <= 0) UserState.EXHAUSTED else UserState.ACTIVE
                UserValidity(state, if (remaining <= 0) "Volume épuisé" else "Reste ${bytes(remaining)}", (remaining.toFloat() / limitBytes).coerceIn(0f, 1f))
            }
            else -> {
                val state = if (disabled) UserState.DISABLED else if (neverUsed) UserState.STOCK else UserState.ACTIVE
                UserValidity(state, "Durée selon le profil", null)
            }
        }
    }

    private fun Long?.orZero() = this ?: 0L
}

package com.example.mikrotik

import com.example.mikhmon.RouterOsDateTime

/**
 * Off-line decisions for cleaning up hotspot users.
 */
object RouterHygiene {

    /** Thirty days in milliseconds. */
    const val THIRTY_DAYS: Long = 30L * 86_400_000L

    /**
     * True when the user has an id, is disabled, has used up its uptime limit
     * and was last seen more than thirty days before [now].
     */
    fun eligible(user: Map<String, String>, now: Long): Boolean {
        // Any field that does not parse, including a missing one, makes the user ineligible rather
        // than throwing.
        val seenMs = RouterOsDateTime.timestamp(user["last-seen"].orEmpty()) ?: return false
        val keepalive = RouterOsTime.seconds(user["limit-uptime"].orEmpty()) ?: return false
        val uptime = RouterOsTime.seconds(user["uptime"].orEmpty()) ?: return false
        val id = user[".id"]
        // Only "true" or "yes" count as disabled, and the match is case-sensitive. The uptime
        // limit counts as used up once uptime is greater than or equal to it.
        return !id.isNullOrBlank() &&
            user["disabled"] in setOf("true", "yes") &&
            uptime >= keepalive &&
            seenMs < now - THIRTY_DAYS
    }

}

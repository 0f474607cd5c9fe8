/*
 * Defines the 24-hour lifetime of push messages and the expiry test.
 */
package com.example.notification

/** TTL des push (24 h). */
const val NOTIFICATION_TTL_MS = 24L * 60L * 60L * 1000L

/**
 * A timestamp of 0 never expires.
 */
fun expired(m: HotspotPushMessage, now: Long): Boolean =
    m.timestamp in 1 until (now - NOTIFICATION_TTL_MS)

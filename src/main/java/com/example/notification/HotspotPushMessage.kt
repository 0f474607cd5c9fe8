/*
 * A push message with a title, a body and an optional topic, whose id and timestamp default to the
 * current time.
 */
package com.example.notification

data class HotspotPushMessage(
    val id: String = System.currentTimeMillis().toString(),
    val title: String,
    val body: String,
    val topic: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)

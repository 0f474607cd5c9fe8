/*
 * Picks the display name for tickets: the first usable value among the configured name, identity
 * and session name, or "Hotspot" if none qualifies.
 */
package com.example.data

object TicketBranding {
    private val genericHeaders = setOf(
        "ACMECONNECT+", "ACMECONNET+", "ACMENET", "ACME-NET", "MIKROTIK"
    )

    fun resolve(identity: String, configuredName: String, sessionName: String): String =
        usable(configuredName) ?: usable(identity) ?: usable(sessionName) ?: "Hotspot"

    private fun usable(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        // Matching ignores case and spaces, but the returned value keeps its own casing and inner
        // spaces.
        return trimmed.takeUnless {
            it.uppercase().replace(" ", "") in genericHeaders
        }
    }
}

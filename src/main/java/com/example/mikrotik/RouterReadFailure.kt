/*
 * Classifies a failed read by keywords in its lowercased message, falling back to the exception
 * type, and maps each kind to a French user message.
 */
package com.example.mikrotik

import java.io.IOException

internal object RouterReadFailure {
    enum class Kind { PERMISSION, UNAVAILABLE_MENU, NETWORK, UNKNOWN }
    fun kind(error: Throwable): Kind {
        val text = error.message.orEmpty().lowercase()
        return when {
            // Message checks come first, so an IOException whose message mentions permissions
            // counts as PERMISSION, not NETWORK.
            listOf("not enough permissions", "permission denied", "not permitted", "forbidden", "403").any(text::contains) -> Kind.PERMISSION
            listOf("no such command", "bad command name", "unknown command", "no such menu").any(text::contains) -> Kind.UNAVAILABLE_MENU
            error is IOException -> Kind.NETWORK
            else -> Kind.UNKNOWN
        }
    }
    fun userMessage(error: Throwable) = when (kind(error)) {
        Kind.PERMISSION -> "L’utilisateur API n’a pas les droits de lecture nécessaires."
        Kind.UNAVAILABLE_MENU -> "Ce menu n’est pas disponible sur ce routeur."
        Kind.NETWORK -> "Lecture interrompue ou routeur trop lent. Réessayez sans effacer l’historique."
        Kind.UNKNOWN -> "Lecture non confirmée. Vérifiez les diagnostics et réessayez."
    }
}

package com.example.mikrotik

/**
 * Translates the router's trap messages into readable French.
 */
object RouterErrors {

    /**
     * Explanation for a `!trap` out of [path], run as [user]; [raw] is the
     * router's own message, quoted in the explanation.
     */
    fun trap(user: String, path: String, raw: String): String {
        val message = raw.trim()
        // Branches are tried in order, and matching ignores case. An unmatched message is returned
        // trimmed, without the user or path.
        return when {
            // This case is tested before "not allowed", so a message containing both substrings
            // gets the permission text.
            message.contains("not enough permissions", ignoreCase = true) ->
                "Permission refusée : le compte « $user » n'a pas le droit d'exécuter " +
                    "$path (message du routeur : « $message »). Winbox > System > Users > " +
                    "Groups : donnez à son groupe les droits « read », « write », « policy » " +
                    "et « test », ou utilisez un compte du groupe « full »."
            message.contains("not allowed", ignoreCase = true) ->
                "Action non autorisée pour « $user » sur $path " +
                    "(message du routeur : « $message »)."
            message.contains("no such command", ignoreCase = true) ->
                "Commande inconnue de cette version de RouterOS : $path " +
                    "(message du routeur : « $message »)."
            else -> message
        }
    }
}

package com.example.mikrotik

import org.json.JSONObject

/**
 * Installation automatique du tunnel KAWAR via la connexion déjà ouverte :
 * un script nommé `kawar-vpn-install` est ajouté, lancé, puis retiré, même
 * en cas d'échec. La réussite se vérifie ensuite par la règle-marqueur du
 * pare-feu.
 */
object VpnAutoDeploy {

    /** Nom du script installateur ; son entrée est toujours retirée après usage. */
    const val SCRIPT = "kawar-vpn-install"

    /** Version majeure RouterOS supportée (6 ou 7), sinon null. */
    fun majorOf(version: String?): Int? {
        val major = version
            ?.trim()
            ?.takeWhile { it.isDigit() }
            ?.toIntOrNull()
            ?: return null
        // "7.14" gives 7; "5.x", "" or text starting with a letter give null.
        return major.takeIf { it in 6..7 }
    }

    /** Code de passerelle contenu dans le jeton d'annulation de la passerelle. */
    fun tagOf(rollback: String): String? =
        Regex("KAWAR-VPN-kc-[a-f0-9]{10}").find(rollback)?.value

    /** Résultat du déploiement : déjà en place, ou tout juste installé. */
    data class Outcome(
        val alreadyInstalled: Boolean,
        val routerIp: String,
    )

    /**
     * Vérifie si le tunnel est déjà en place ; sinon ajoute, lance puis retire
     * le script, et contrôle la règle-marqueur. Lève une
     * `IllegalStateException` au message français quand le routeur n'a pas
     * confirmé l'installation.
     */
    suspend fun deploy(
        api: RouterTransport,
        enrollment: JSONObject,
        write: suspend (path: String, values: Map<String, String>) -> Unit,
    ): Outcome {
        val script = enrollment.getString("script")
        /**
         * The tag is taken from the rollback token, not the script, so the later check looks for
         * the same marker the rollback would remove.
         */
        val tag = tagOf(enrollment.getString("rollback"))
            ?: error("Code de la passerelle inattendu : installation annulée.")
        val routerIp = enrollment.getString("routerIp")

        /**
         * An existing marker rule skips every write, so calling deploy twice does not reinstall.
         */
        if (deployInstalled(api, tag)) {
            return Outcome(alreadyInstalled = true, routerIp = routerIp)
        }

        // Un restant d'une tentative précédente interrompue ne doit pas
        // empêcher la nouvelle installation.
        deployRemoveScript(api, write)
        try {
            write(
                "/system/script/add",
                mapOf("name" to SCRIPT, "source" to script),
            )
            write("/system/script/run", mapOf("number" to SCRIPT))
            // Waits at most 60 000 ms (one minute) for the script to finish before giving up.
            val applied = FamilyDnsProtection.awaitScript(api, SCRIPT, 60_000L)
            if (!applied) {
                error("Le routeur met trop de temps à appliquer le code.")
            }
        } finally {
            // Runs even when add, run or the wait throws, so the installer entry never stays on
            // the router; the timeout error still propagates afterwards.
            deployRemoveScript(api, write)
        }

        /**
         * Success is judged only by the marker rule, not by the script having finished, since the
         * script's own result is never read.
         */
        if (!deployInstalled(api, tag)) {
            error(
                "Le routeur n'a pas confirmé l'installation. Aucune connexion n'a été établie ; utilisez la copie manuelle du code ou écrivez-nous.",
            )
        }
        return Outcome(alreadyInstalled = false, routerIp = routerIp)
    }

    /** Règle-marqueur du tunnel KAWAR présente sur le routeur. */
    private suspend fun deployInstalled(transport: RouterTransport, tag: String): Boolean =
        transport.executeCommand(
            path = "/ip/firewall/filter/print",
            params = mapOf(".proplist" to ".id"),
            queries = listOf("comment=$tag-api"),
        ).getOrThrow().isNotEmpty()

    private suspend fun deployRemoveScript(
        transport: RouterTransport,
        function: suspend (path: String, values: Map<String, String>) -> Unit,
    ) {
        val scripts = transport.executeCommand(
            path = "/system/script/print",
            params = mapOf(".proplist" to ".id"),
            queries = listOf("name=$SCRIPT"),
        ).getOrNull() ?: return
        // Each removal is isolated: one failing entry does not stop the others or mask the
        // original error from the try block.
        scripts.forEach { script ->
            runCatching { function("/system/script/remove", mapOf(".id" to script.getValue(".id"))) }
        }
    }

    /**
     * Retrait marqueur : supprime les éléments dont le commentaire porte le
     * préfixe KAWAR-VPN (adresses, routes, pare-feu, pairs) et l'interface
     * dont le nom suit la convention kc-. Retourne le nombre d'éléments
     * retirés ; lève une `IllegalStateException` si des éléments subsistent.
     */
    suspend fun remove(
        api: RouterTransport,
        v7: Boolean,
        write: suspend (path: String, values: Map<String, String>) -> Unit,
    ): Int {
        // Anchored at the start only: any suffix after the ten hex digits, such as "-api", still
        // matches.
        val grammarKawar = Regex("^KAWAR-VPN-kc-[a-f0-9]{10}")
        val grammarKc = Regex("^kc-[a-f0-9]{10}$")

        // Filter rules, routes and addresses come before the interface, which is removed last.
        val targets = buildList {
            add("/ip/firewall/filter" to "comment")
            add("/ip/route" to "comment")
            add("/ip/address" to "comment")
            if (v7) {
                add("/interface/wireguard/peers" to "comment")
                add("/interface/wireguard" to "name")
            } else {
                add("/interface/ovpn-client" to "name")
            }
        }

        var removed = 0
        // Suppression, menu par menu, de chaque élément reconnu.
        for ((path, field) in targets) {
            for (entry in removeFound(api, grammarKc, grammarKawar, path, field)) {
                write("$path/remove", mapOf(".id" to entry.getValue(".id")))
                removed++
            }
        }

        // Relecture : si un élément subsiste, l'échec est dit en clair.
        val remaining = targets.sumOf { (path, field) ->
            removeFound(api, grammarKc, grammarKawar, path, field).size
        }
        if (remaining != 0) {
            error("$remaining élément(s) du tunnel KAWAR n'ont pas pu être retirés. Utilisez le code de retrait manuel.")
        }
        // Counts only successful writes; a throwing write aborts before the recount.
        return removed
    }

    private suspend fun removeFound(
        transport: RouterTransport,
        grammarKc: Regex,
        grammarKawar: Regex,
        path: String,
        field: String,
    ): List<Map<String, String>> = transport
        .executeCommand(
            path = "$path/print",
            params = mapOf(".proplist" to ".id,$field"),
        )
        .getOrThrow()
        .filter { entry ->
            val value = entry[field].orEmpty()
            // Interfaces must match the whole name kc- plus ten hex digits; comments only need to
            // start with the KAWAR-VPN prefix, so "KAWAR-VPN-kc-0123456789-api" qualifies.
            if (field == "name") value.matches(grammarKc) else grammarKawar.containsMatchIn(value)
        }
}

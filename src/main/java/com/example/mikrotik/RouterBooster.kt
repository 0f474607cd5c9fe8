/*
 * Installs or reverts a router tuning profile through a RouterTransport. On install it reads the
 * current connection-tracking timeouts, DNS cache size, bandwidth-server state and the enabled
 * services named in BOOST_SERVICES into a BoostBackup, deletes the existing marker rules, writes
 * the boostSteps and disables those services. On removal it decodes the backup from a firewall
 * filter comment starting with "kawar-auto-boost|", restores the saved values, re-enables the
 * services and deletes the marker rules. Every change goes through the caller's write callback,
 * and alive is called between steps.
 */
package com.example.mikrotik

/**
 * Booster du routeur : allège le suivi des connexions, grossit le cache DNS,
 * coupe les services inutiles et rejette les paquets invalides. Un instantané
 * des réglages d'origine est sauvegardé dans la règle de drapeau :
 * « Retirer » les remet d'où ils étaient.
 *
 * Écritures via [write] ; les étapes sont composées dans RouterAutomations.
 */
object RouterBooster {

    /**
     * Returns a French summary for the user. Any failed read throws through getOrThrow, except the
     * bandwidth-server read.
     */
    suspend fun run(
        api: RouterTransport,
        remove: Boolean,
        alive: () -> Unit = {},
        write: suspend (cmd: String, params: Map<String, String>) -> Unit
    ): String {
        val automations = RouterAutomations
        val existing = api.executeCommand(
            "/ip/firewall/filter/print", mapOf(".proplist" to ".id,comment")
        ).getOrThrow().filter { (it["comment"] ?: "").startsWith("kawar-auto-boost|") }
        // The first matching comment that decodes is used. If none decodes, stored is null:
        // install builds a fresh backup and removal reports that there is nothing to undo.
        val stored = existing.firstNotNullOfOrNull { RouterAutomations.BoostBackup.decode(it["comment"] ?: "") }

        if (!remove) {
            // On lit les réglages AVANT de les toucher — s'ils sont déjà retouchés
            // (ré-installation), le signet déjà posé fait foi (on n'écrase pas l'origine).
            val tcpUdp = api.executeCommand(
                "/ip/firewall/connection/tracking/print",
                mapOf(".proplist" to "tcp-established-timeout,udp-timeout")
            ).getOrThrow().firstOrNull().orEmpty()
            val cache = api.executeCommand("/ip/dns/print", mapOf(".proplist" to "cache-size")).getOrThrow().firstOrNull().orEmpty()
            // runCatching turns any failure here into an empty string, so routers where this read
            // fails can still be boosted.
            val bwOn = runCatching {
                api.executeCommand("/tool/bandwidth-server/print", mapOf(".proplist" to "enabled"))
                    .getOrThrow().firstOrNull()?.get("enabled") ?: ""
            }.getOrElse { "" }
            val services = api.executeCommand(
                "/ip/service/print", mapOf(".proplist" to ".id,name,disabled")
            ).getOrThrow().filter { it["name"] in automations.BOOST_SERVICES && it["disabled"] !in setOf("true", "yes") }
            // Reusing the stored backup keeps the real originals across reinstalls, since the
            // values just read would already be the boosted ones.
            val backup = stored ?: RouterAutomations.BoostBackup(
                tcp = tcpUdp["tcp-established-timeout"] ?: "", udp = tcpUdp["udp-timeout"] ?: "",
                cache = cache["cache-size"] ?: "", services = services.mapNotNull { it["name"] },
                bandwidth = bwOn
            )
            alive()
            removeRules(existing, write) // signet (+ anciennes règles) effacé d'abord
            // This is read after the old rules are removed, so the id never points at a rule that
            // was just deleted.
            val dropAt = api.executeCommand(
                "/ip/firewall/filter/print", mapOf(".proplist" to ".id")
            ).getOrThrow().firstOrNull()?.get(".id") // première règle du filtre : les étapes « placeFirst » s'insèrent avant elle
            for (step in automations.boostSteps(backup)) {
                alive()
                // On an empty filter list, dropAt is null and placeFirst steps are written without
                // place-before.
                val params = if (step.placeFirst && dropAt != null)
                    step.params + ("place-before" to dropAt) else step.params
                write(step.path, params)
            }
            // Only services that were enabled at read time are disabled here.
            for (service in services) write("/ip/service/disable", mapOf(".id" to service.getValue(".id")))
            val names = services.mapNotNull { it["name"] }
            return "Booster installé :\n" +
                "• suivi des connexions allégé (TCP 1 h, UDP 10 s)\n" +
                "• cache DNS 4 Mo\n• paquets invalides rejetés\n" +
                "• services inutiles coupés : ${(names + "test de débit").joinToString(", ")}\n\n" +
                "Réglages d'origine sauvegardés : « Retirer » les rétablit."
        } else {
            if (stored == null) return "Le booster n'est pas installé sur ce routeur : rien à retirer."
            alive()
            write("/ip/firewall/connection/tracking/set",
                mapOf("tcp-established-timeout" to automations.safe(stored.tcp, "1d"),
                      "udp-timeout" to automations.safe(stored.udp, "10s")))
            write("/ip/dns/set", mapOf("cache-size" to automations.safe(stored.cache, "2048KiB")))
            // An empty string, from a failed read at install time, leaves the bandwidth server
            // untouched.
            if (stored.bandwidth in setOf("yes", "true"))
                write("/tool/bandwidth-server/set", mapOf("enabled" to "yes"))
            for (name in stored.services) {
                // Each service id is looked up by name at removal time. A service that is not
                // found is skipped silently.
                val id = api.executeCommand("/ip/service/print", mapOf(".proplist" to ".id"), listOf("name=$name")).getOrThrow().firstOrNull()?.get(".id")
                if (id != null) write("/ip/service/enable", mapOf(".id" to id))
            }
            // The marker rules are removed last, so if a restore write throws, the backup stays on
            // the router and removal can be retried.
            removeRules(existing, write)
            return "Booster retiré : vos réglages d'origine sont rétablis."
        }
    }

    private suspend fun removeRules(
        existing: List<Map<String, String>>,
        write: suspend (String, Map<String, String>) -> Unit
    ) {
        // An empty list makes no call. Otherwise all ids go in one comma-joined remove, for
        // example ids *1 and *2 become "*1,*2". getValue throws if a row has no .id.
        if (existing.isNotEmpty())
            write("/ip/firewall/filter/remove", mapOf(".id" to existing.joinToString(",") { it.getValue(".id") }))
    }
}

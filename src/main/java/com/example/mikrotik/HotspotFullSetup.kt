package com.example.mikrotik

import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.ProfileEditor

/**
 * Configuration complète d'un hotspot : Internet + clients + forfaits vendables +
 * protections du routeur.
 *
 * Travail réparti en deux étapes :
 *  - [prepare] : accès Internet par le port choisi, pont des clients et DNS ;
 *  - [finish]  : forfaits, sites autorisés avant connexion, pare-feu et services.
 */
object HotspotFullSetup {

    const val BRIDGE = "bridge-hotspot"

    /**
     * Commentaire posé sur les éléments créés. Il sert aussi à reconnaître les
     * règles de pare-feu déjà ajoutées, pour ne pas les dupliquer.
     */
    const val TAG = "KAWAR config"

    /** Vrai pour les booléens RouterOS (« true » / « yes »). */
    private fun yes(v: String?) = v in setOf("true", "yes")

    private suspend fun rows(
        api: RouterOsApi, path: String, props: String, q: List<String> = emptyList(),
    ): List<Map<String, String>> = api.executeCommand(path, mapOf(".proplist" to props), q).getOrThrow()

    /** Forfait vendable : nom, prix, durée de validité et débit. */
    data class Plan(val name: String, val price: String, val validity: String, val rate: String)

    /** Choix de l'administrateur. */
    data class Options(
        val wan: String,
        val clientIface: String,
        val clientPorts: List<String> = emptyList(),
        val plans: List<Plan> = defaultPlans,
        val protections: Boolean = true,
        val walledGarden: List<String> = emptyList(),
        /** Adresse IP du téléphone de l'administrateur, s'il est connecté. */
        val phoneAddress: String? = null,
    )

    val defaultPlans = listOf(
        Plan("1H", "100", "1h", ""),
        Plan("1JOUR", "300", "1d", ""),
        Plan("1SEMAINE", "1500", "7d", ""),
        Plan("1MOIS", "5000", "30d", ""),
    )

    fun validPlanName(n: String) = n.matches(Regex("[A-Za-z0-9._-]{1,32}"))
    fun validRate(r: String) = r.isBlank() || r.matches(Regex("\\d+[kKmMgG]?(/\\d+[kKmMgG]?)?"))
    fun validDomain(d: String) = d.matches(Regex("(\\*\\.)?([a-z0-9-]+\\.)+[a-z]{2,}"))

    /**
     * Étape 1 : accès Internet par le port choisi, pont des clients et DNS.
     * Renvoie la liste des changements effectués.
     */
    suspend fun prepare(api: RouterOsApi, o: Options, progress: (String) -> Unit): List<String> {
        val done = mutableListOf<String>()
        require(o.wan != o.clientIface) { "Le port Internet ne peut pas être celui des clients." }
        require(o.wan !in o.clientPorts) { "Le port Internet ne peut pas servir aux clients." }

        val interfaces = rows(api, "/interface/print", "name,type")
        require(interfaces.any { it["name"] == o.wan }) { "Port Internet « ${o.wan} » introuvable." }

        // Refuse un port Internet par lequel ce téléphone est relié.
        o.phoneAddress?.let { phone ->
            val wanAddresses = rows(api, "/ip/address/print", "address,interface", listOf("interface=${o.wan}"))
            require(wanAddresses.mapNotNull { it["address"] }.none { sameSubnet(it, phone) }) {
                "Ce téléphone est relié par ${o.wan} : choisissez un autre port Internet."
            }
        }

        // ── Internet ─────────────────────────────────────────────────────────
        progress("Accès Internet (port ${o.wan}")
        val hasWanAddress = rows(api, "/ip/address/print", "address", listOf("interface=${o.wan}")).isNotEmpty()
        val dhcpClient = rows(api, "/ip/dhcp-client/print", ".id,interface,disabled", listOf("interface=${o.wan}"))
        when {
            dhcpClient.isNotEmpty() && yes(dhcpClient[0]["disabled"]) -> {
                api.executeCommand("/ip/dhcp-client/enable", mapOf("numbers" to dhcpClient[0][".id"]!!)).getOrThrow()
                done += "Client DHCP réactivé sur ${o.wan}"
            }
            dhcpClient.isNotEmpty() -> done += "Internet par DHCP déjà en place sur ${o.wan}"
            hasWanAddress -> done += "Adresse fixe conservée sur ${o.wan}"
            else -> {
                api.executeCommand(
                    "/ip/dhcp-client/add",
                    mapOf(
                        "interface" to o.wan, "disabled" to "no",
                        "add-default-route" to "yes", "use-peer-dns" to "yes",
                        "comment" to TAG,
                    ),
                ).getOrThrow()
                done += "Internet : client DHCP ajouté sur ${o.wan} (box, Starlink, fibre…)"
            }
        }

        // ── Clients : pont réservé au hotspot ────────────────────────────────
        if (o.clientIface == BRIDGE) {
            progress("Pont des clients…")
            // Le pont n'est créé que s'il n'existe pas encore.
            if (interfaces.none { it["name"] == BRIDGE }) {
                api.executeCommand("/interface/bridge/add", mapOf("name" to BRIDGE, "comment" to TAG)).getOrThrow()
                done += "Pont « $BRIDGE » créé"
            }
            val ports = rows(api, "/interface/bridge/port/print", ".id,interface,bridge")
            val moved = mutableListOf<String>()
            val kept = mutableListOf<String>()
            for (p in o.clientPorts.distinct()) {
                val current = ports.find { it["interface"] == p }
                when {
                    current?.get("bridge") == BRIDGE -> Unit // déjà dans le pont
                    // Déjà dans un autre pont : laissé tel quel.
                    current != null -> kept += "$p (${current["bridge"]})"
                    else -> {
                        api.executeCommand(
                            "/interface/bridge/port/add",
                            mapOf("bridge" to BRIDGE, "interface" to p, "comment" to TAG),
                        ).getOrThrow()
                        moved += p
                    }
                }
            }
            if (moved.isNotEmpty()) done += "Ports des clients : ${moved.joinToString(", ")}"
            if (kept.isNotEmpty()) done += "Laissés dans leur pont actuel (pour ne pas couper ce téléphone) : ${kept.joinToString(", ")}"
        }

        // ── DNS ──────────────────────────────────────────────────────────────
        // Les serveurs ne sont renseignés que si aucun n'est configuré, ni
        // statique ni dynamique.
        val dns = rows(api, "/ip/dns/print", "servers,dynamic-servers").firstOrNull() ?: emptyMap()
        when {
            dns["servers"].isNullOrBlank().not() -> Unit // déjà renseigné
            dns["dynamic-servers"].isNullOrBlank().not() -> Unit
            else -> {
                api.executeCommand("/ip/dns/set", mapOf("servers" to "1.1.1.1,8.8.8.8")).getOrThrow()
                done += "DNS publics ajoutés (1.1.1.1, 8.8.8.8)"
            }
        }

        return done
    }

    /**
     * Étape 2 : forfaits, sites autorisés avant connexion et protections du routeur.
     * Renvoie la liste des changements effectués.
     */
    suspend fun finish(api: RouterOsApi, o: Options, progress: (String) -> Unit): List<String> {
        val done = mutableListOf<String>()

        // ── Forfaits vendables ───────────────────────────────────────────────
        if (o.plans.isNotEmpty()) {
            progress("Forfaits prêts à vendre…")
            // La forme de la date du routeur est transmise au générateur de script.
            val systemDate = rows(api, "/system/clock/print", "date").firstOrNull()?.get("date") ?: ""
            val dateLooksReal = systemDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
            // Forfaits déjà présents, reconnus par leur nom.
            val existing = rows(api, "/ip/hotspot/user/profile/print", "name").mapNotNull { it["name"] }.toSet()
            val added = mutableListOf<String>()
            val untouched = mutableListOf<String>()
            for (plan in o.plans) {
                require(validPlanName(plan.name)) { "Nom de forfait invalide : ${plan.name}" }
                require(validRate(plan.rate)) { "Débit invalide pour ${plan.name} (exemple : 2M/3M)" }
                // Un forfait déjà présent n'est ni dupliqué ni modifié.
                if (plan.name in existing) {
                    untouched += plan.name
                    continue
                }
                val edit = ProfileEditor.plan(
                    original = "",
                    requested = MikhmonScripts.OnLoginConfig(
                        expMode = "remc", price = plan.price.ifBlank { "0" },
                        validity = RouterOsTime.optional(plan.validity) ?: "",
                    ),
                    isoClock = dateLooksReal,
                )
                api.executeCommand(
                    "/ip/hotspot/user/profile/add",
                    buildMap {
                        put("name", plan.name)
                        put("shared-users", "1")
                        put("on-login", edit.script)
                        if (plan.rate.isNotBlank()) put("rate-limit", plan.rate)
                        put("keepalive-timeout", "2m")
                        put("status-autorefresh", "1m")
                    },
                ).getOrThrow()
                added += plan.name
            }
            if (added.isNotEmpty()) {
                done += "Forfaits créés : ${added.joinToString(", ")} (1 ticket = 1 appareil, vente enregistrée)"
            }
            if (untouched.isNotEmpty()) {
                done += "Forfaits déjà présents, non modifiés : ${untouched.joinToString(", ")}"
            }
        }

        // ── Walled garden : sites visibles avant connexion ───────────────────
        val allowed = o.walledGarden.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (allowed.isNotEmpty()) {
            progress("Sites autorisés avant connexion…")
            val present = rows(api, "/ip/hotspot/walled-garden/print", "dst-host")
                .mapNotNull { it["dst-host"] }.toSet()
            val toAdd = allowed.filter { validDomain(it) && it !in present }
            toAdd.forEach { domain ->
                api.executeCommand(
                    "/ip/hotspot/walled-garden/add",
                    mapOf("dst-host" to domain, "action" to "allow", "comment" to TAG),
                ).getOrThrow()
            }
            done += "Sites autorisés avant connexion : ${allowed.joinToString(", ")}"
        }

        // ── Protections du routeur ───────────────────────────────────────────
        if (!o.protections) return done
        progress("Protections du routeur…")

        // Le DNS du routeur est fermé depuis le port Internet, une règle par protocole.
        val existingComments = rows(api, "/ip/firewall/filter/print", ".id,comment")
            .filter { (it["comment"] ?: "").startsWith(TAG) }
            .mapNotNull { it["comment"] }.toSet()

        val rules = listOf(
            "$TAG : connexions établies" to
                mapOf("chain" to "input", "connection-state" to "established,related", "action" to "accept"),
            "$TAG : paquets invalides" to mapOf("chain" to "input", "connection-state" to "invalid", "action" to "drop"),
            "$TAG : DNS fermé depuis Internet (udp)" to
                mapOf("chain" to "input", "in-interface" to o.wan, "protocol" to "udp", "dst-port" to "53", "action" to "drop"),
            "$TAG : DNS fermé depuis Internet (tcp)" to
                mapOf("chain" to "input", "in-interface" to o.wan, "protocol" to "tcp", "dst-port" to "53", "action" to "drop"),
        )
        var added = 0
        // Chaque règle est placée en tête de chaîne : la liste est parcourue à
        // l'envers pour garder son ordre.
        for ((comment, rule) in rules.asReversed()) {
            if (comment in existingComments) continue
            val firstId = rows(api, "/ip/firewall/filter/print", ".id").firstOrNull()?.get(".id")
            val params = buildMap {
                putAll(rule)
                put("comment", comment)
                if (firstId != null) put("place-before", firstId)
            }
            api.executeCommand("/ip/firewall/filter/add", params).getOrThrow()
            added += 1
        }
        done += if (added > 0) {
            "$added protection(s) ajoutée(s) (DNS fermé depuis Internet, paquets invalides refusés)"
        } else {
            "Pare-feu : protections déjà en place"
        }

        // ── Services d'administration en clair ──────────────────────────────
        // telnet et ftp ne sont pas chiffrés ; seuls ces deux services sont désactivés.
        val services = rows(api, "/ip/service/print", ".id,name,disabled")
        val toClose = services.filter { it["name"] in setOf("telnet", "ftp") && !yes(it["disabled"]) }
        for (service in toClose) {
            api.executeCommand("/ip/service/set", mapOf(".id" to service[".id"]!!, "disabled" to "yes")).getOrThrow()
        }
        if (toClose.isNotEmpty()) {
            done += "Services non chiffrés désactivés : ${toClose.mapNotNull { it["name"] }.joinToString(", ")}"
        }

        return done
    }

    /** L'IPv4 tombe-t-elle dans le sous-réseau donné (ex. 192.168.1.5 dans 192.168.1.7/24) ? */
    internal fun sameSubnet(cidr: String, ip: String): Boolean = runCatching {
        val (net, prefix) = cidr.split('/').let { it[0] to (it.getOrElse(1) { "32" }).toInt() }
        val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        fun addressValue(a: String) = a.split('.').fold(0L) { acc, part -> acc * 256 + part.toInt() }
        (addressValue(net) and mask) == (addressValue(ip) and mask)
    }.getOrDefault(false)
}

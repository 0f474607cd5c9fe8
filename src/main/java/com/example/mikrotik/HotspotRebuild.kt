package com.example.mikrotik

import kotlin.text.Regex

/**
 * Reconstruction du hotspot MikroTik : réseau des clients, DHCP, serveur et
 * profil hotspot, rattachement des tickets, DNS, partage Internet et nom du
 * WiFi.
 */
object HotspotRebuild {

    data class Options(
        val iface: String,
        val dnsName: String,
        val ssid: String? = null,
        // Réseau dédié au hotspot : les trois premiers octets d'un /24.
        val network: String = "10.5.50",
        // IP du téléphone du gestionnaire, laissé passer sans portail
        // (ip-binding « bypassed ») s'il est dans le réseau des clients.
        val phoneAddress: String? = null,
    )

    const val TAG = "KAWAR hotspot"

    // Un nom de DNS utilisable : minuscules, chiffres et tirets, au moins un
    // point, pas en .local, 60 caractères au plus.
    fun validDnsName(name: String): Boolean {
        // The regex has no uppercase letters, so a name like "Wifi.example" is rejected rather
        // than lowercased. A single label with no dot, such as "portail", also fails because the
        // group needs at least one dot.
        if (!Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+").matches(name) || name.endsWith(".local") || name.length > 60) {
            return false
        }
        return true
    }

    // SSID : 1 à 32 caractères, pas de guillemet ni de caractère de contrôle.
    fun validSsid(ssid: String): Boolean {
        if (ssid.isBlank() || ssid.length > 32) {
            return false
        }
        // Every character below space counts as a control character, so tab and newline are
        // refused here. Characters 127 and above are allowed.
        if (ssid.any { it < ' ' || it == '"' }) {
            return false
        }
        return true
    }

    /**
     * RouterOS flags come back as strings. Any value other than "true" or "yes", including a
     * missing key, counts as false.
     */
    private fun yes(v: String?) = v == "true" || v == "yes"

    private suspend fun ids(
        api: RouterOsApi,
        path: String,
        query: List<String> = emptyList(),
        props: String = ".id",
    ): List<Map<String, String>> = api.executeCommand(path, mapOf(".proplist" to props), query).getOrThrow()

    // Reconstruit tout. Renvoie un résumé des décisions prises (affiché tel
    // quel dans l'assistant). Lève une exception lisible si impossible.
    suspend fun run(api: RouterOsApi, o: Options, progress: (String) -> Unit): List<String> {
        require(validDnsName(o.dnsName)) { "Nom du portail invalide (exemple : wifi.portail.example)." }
        val out = mutableListOf<String>()
        // 0. L'interface existe-t-elle ?
        val iface = ids(api, "/interface/print", listOf("name=${o.iface}"), ".id,name").firstOrNull()
            ?: throw IllegalStateException("Interface « ${o.iface} » introuvable sur le routeur.")
        // This guards against the query filter being ignored, which would otherwise return some
        // other interface as the first row.
        check(iface["name"] == o.iface)

        // 1. Adresse sur l'interface : garder la première adresse active si
        //    elle existe, sinon en créer une dans le réseau dédié (la .1 sert
        //    de passerelle aux clients).
        progress("Réseau des clients…")
        val addrs = ids(api, "/ip/address/print", listOf("interface=${o.iface}"),
            ".id,address,network,disabled")
        val clientAddr = addrs.firstOrNull { !yes(it["disabled"]) }
        val baseIp: String
        val prefix: Int
        val net: String
        if (clientAddr != null) {
            baseIp = clientAddr["address"]!!.substringBefore('/')
            prefix = clientAddr["address"]!!.substringAfter('/').toInt()
            net = clientAddr["network"] ?: "${baseIp.substringBeforeLast('.')}.0"
            out += "Réseau clients conservé ($baseIp/$prefix)"
        } else {
            // Rien sur l'interface : on s'assure que le réseau dédié n'est pas
            // déjà pris ailleurs avant d'y adosser l'interface.
            val used = ids(api, "/ip/address/print", emptyList(), "address")
                .mapNotNull { it["address"]?.substringBefore('/') }
            if (used.any { it.startsWith("${o.network}.") }) {
                throw IllegalStateException(
                    "Le réseau ${o.network}.0/24 est déjà utilisé ailleurs sur ce routeur.")
            }
            baseIp = "${o.network}.1"
            net = "${o.network}.0"
            prefix = 24
            api.executeCommand("/ip/address/add", mapOf(
                "address" to "$baseIp/24", "interface" to o.iface,
                "comment" to TAG,
            )).getOrThrow()
            out += "Adresse $baseIp/24 ajoutée sur ${o.iface}"
        }

        // 2. Serveur DHCP : recréer/réparer le rattachement pool + interface.
        progress("Distribution des adresses (DHCP)…")
        val base = baseIp.substringBeforeLast('.')
        val dhcp = ids(api, "/ip/dhcp-server/print", listOf("interface=${o.iface}"),
            ".id,name,address-pool,disabled").firstOrNull()
        // An existing DHCP server keeps its own pool for the hotspot, for example "dhcp_pool1".
        // Otherwise, including when the pool is blank or "static-only", the hotspot uses
        // kawar-hs-pool, which the branch below creates or attaches.
        val poolName: String = dhcp?.get("address-pool")
            ?.takeIf { it.isNotBlank() && it != "static-only" }
            ?: "kawar-hs-pool"
        // This is the same test as in poolName, so the hotspot pool and the DHCP pool stay the
        // same in both branches.
        if (dhcp != null && dhcp["address-pool"]?.isNotBlank() == true && dhcp["address-pool"] != "static-only") {
            // Un serveur DHCP avec un pool existe déjà pour cette interface : on
            // le conserve (et on le réactive s'il était coupé) sans toucher à
            // son pool.
            if (yes(dhcp["disabled"])) {
                api.executeCommand("/ip/dhcp-server/enable", mapOf("numbers" to dhcp[".id"]!!)).getOrThrow()
            }
            out += "DHCP existant conservé (plage « ${dhcp["address-pool"]} »)"
        } else {
            // La plage commence à .10 : la .1 est au routeur, .2 à .9 restent
            // libres pour des appareils en adresse fixe.
            val existingPools = ids(api, "/ip/pool/print", listOf("name=kawar-hs-pool"))
            // The pool is looked up by name so a rerun does not add a second kawar-hs-pool. A pool
            // that already exists keeps its old ranges.
            if (existingPools.isEmpty()) {
                api.executeCommand("/ip/pool/add", mapOf(
                    "name" to "kawar-hs-pool",
                    "ranges" to "$base.10-$base.250",
                    "comment" to TAG,
                )).getOrThrow()
            }
            if (dhcp != null) {
                api.executeCommand("/ip/dhcp-server/set", mapOf(
                    ".id" to dhcp[".id"]!!, "address-pool" to "kawar-hs-pool", "disabled" to "no")).getOrThrow()
            } else {
                api.executeCommand("/ip/dhcp-server/add", mapOf(
                    "name" to "kawar-hs-dhcp", "interface" to o.iface,
                    "address-pool" to "kawar-hs-pool", "lease-time" to "1h",
                    "disabled" to "no")).getOrThrow()
            }
            out += "DHCP prêt (plage $base.10 à $base.250)"
        }
        // Réseau DHCP : passerelle et DNS pour les clients.
        val nets = ids(api, "/ip/dhcp-server/network/print", listOf("address=$net/$prefix"))
        // The match is on the exact "network/prefix" string. An entry written another way, such as
        // a different prefix, does not count, and a new one is added.
        if (nets.isEmpty()) {
            api.executeCommand("/ip/dhcp-server/network/add", mapOf(
                "address" to "$net/$prefix", "gateway" to baseIp, "dns-server" to baseIp,
                "comment" to TAG)).getOrThrow()
        }

        // 3. Téléphone du gestionnaire laissé passer par son IP, s'il est dans
        //    le réseau des clients.
        val phoneIp = o.phoneAddress
        if (phoneIp != null && phoneIp.startsWith("$base.")) {
            val bindings = ids(api, "/ip/hotspot/ip-binding/print", listOf("address=$phoneIp"))
            if (bindings.isEmpty()) {
                api.executeCommand("/ip/hotspot/ip-binding/add", mapOf(
                    "address" to phoneIp, "type" to "bypassed",
                    "comment" to "KAWAR : téléphone du gestionnaire")).getOrThrow()
            }
            out += "Téléphone du gestionnaire laissé passer ($phoneIp)"
        }

        // 4. Serveur hotspot : repartir propre — les anciens serveurs et les
        //    anciens profils non-défaut sont supprimés, puis profil et serveur
        //    sont recréés.
        progress("Nouveau serveur hotspot…")
        // All hotspot servers are removed before the profiles, so none of the profiles removed
        // next is still used by a server.
        val oldServers = ids(api, "/ip/hotspot/print").mapNotNull { it[".id"] }
        if (oldServers.isNotEmpty()) {
            api.executeCommand("/ip/hotspot/remove", mapOf(".id" to oldServers.joinToString(","))).getOrThrow()
            out += "${oldServers.size} ancien(s) serveur(s) hotspot supprimé(s)"
        }
        // The default profile is kept whether it is flagged default or only named "default". Every
        // other profile, including a kawar-hsprof left by an earlier run, is removed so the add
        // below can reuse that name.
        val oldProfiles = ids(api, "/ip/hotspot/profile/print", emptyList(), ".id,name,default")
            .filter { !yes(it["default"]) && it["name"] != "default" }
            .mapNotNull { it[".id"] }
        if (oldProfiles.isNotEmpty()) {
            api.executeCommand("/ip/hotspot/profile/remove", mapOf(".id" to oldProfiles.joinToString(","))).getOrThrow()
        }
        api.executeCommand("/ip/hotspot/profile/add", mapOf(
            "name" to "kawar-hsprof",
            "hotspot-address" to baseIp,
            "dns-name" to o.dnsName,
            "login-by" to "http-chap,http-pap,cookie")).getOrThrow()
        api.executeCommand("/ip/hotspot/add", mapOf(
            "name" to "kawar-hotspot",
            "interface" to o.iface,
            "address-pool" to poolName,
            "profile" to "kawar-hsprof",
            "disabled" to "no")).getOrThrow()
        out += "Serveur hotspot « kawar-hotspot » créé (portail ${o.dnsName})"

        // 5. Les tickets ne doivent plus être attachés à un serveur précis
        //    (celui qu'on vient de supprimer) : tous sur server=all, par
        //    paquets de 100 .id.
        progress("Tickets rattachés au nouveau serveur…")
        val moved = mutableListOf<String>()
        // Ids are only collected while rows stream in. The updates run after the stream ends, so
        // no write happens during the read.
        api.streamRows("/ip/hotspot/user/print", mapOf(".proplist" to ".id,server")) { rows ->
            rows.forEach { r ->
                val srv = r["server"]
                // Users with no server, a blank server or "all" are left as they are.
                if (srv != null && srv.isNotBlank() && srv != "all") r[".id"]?.let { moved += it }
            }
        }.getOrThrow()
        // Updates go in batches of at most 100 ids per call. For example, 250 tickets give three
        // calls of 100, 100 and 50.
        moved.chunked(100).forEach { ch ->
            api.executeCommand("/ip/hotspot/user/set", mapOf(
                ".id" to ch.joinToString(","), "server" to "all")).getOrThrow()
        }
        if (moved.isNotEmpty()) {
            out += "${moved.size} ticket(s) rattaché(s) à tous les serveurs"
        }

        // 6. DNS du routeur en remote-requests + masquerade : sans les deux,
        //    « vous êtes connecté » s'affiche mais la navigation ne charge rien.
        progress("DNS et partage Internet…")
        api.executeCommand("/ip/dns/set", mapOf("allow-remote-requests" to "yes")).getOrThrow()
        val nats = ids(api, "/ip/firewall/nat/print", emptyList(), ".id,chain,action,disabled")
        // Any enabled srcnat rule that masquerades or does src-nat counts, whatever its source
        // address. In that case no rule is added for the client network.
        val hasMasq = nats.any {
            it["chain"] == "srcnat" && (it["action"] == "masquerade" || it["action"] == "src-nat")
                && !yes(it["disabled"])
        }
        if (!hasMasq) {
            api.executeCommand("/ip/firewall/nat/add", mapOf(
                "chain" to "srcnat", "action" to "masquerade",
                "src-address" to "$net/$prefix",
                "comment" to "KAWAR hotspot : partage Internet")).getOrThrow()
            out += "Partage Internet ajouté pour $net/$prefix"
        }

        // 7. WiFi : nom du réseau sur les radios « wireless » en mode point
        //    d'accès, sinon sur les radios « wifi ». Un SSID invalide est
        //    ignoré ; une lecture des radios qui échoue compte comme aucune.
        o.ssid?.takeIf { validSsid(it) }?.let { ssid ->
            progress("Nom du WiFi…")
            // A radio with no mode reported is kept as if it were an access point. If the read
            // fails, the result is an empty list, so the code then falls through to the "wifi"
            // radios.
            val wl = (runCatching { ids(api, "/interface/wireless/print", emptyList(), ".id,name,mode") }
                .getOrNull() ?: emptyList())
                .filter { it["mode"] == "ap-bridge" || it["mode"] == "bridge" || it["mode"] == null }
            // The "wifi" radios are only read when no matching "wireless" radio was found, so at
            // most one of the two lists is non-empty.
            val wifi = if (wl.isEmpty()) {
                runCatching { ids(api, "/interface/wifi/print", emptyList(), ".id,name") }
                    .getOrNull() ?: emptyList()
            } else {
                emptyList()
            }
            wl.forEach { w ->
                api.executeCommand("/interface/wireless/set", mapOf(
                    ".id" to w[".id"]!!, "ssid" to ssid)).getOrThrow()
            }
            wifi.forEach { w ->
                api.executeCommand("/interface/wifi/set", mapOf(
                    ".id" to w[".id"]!!, "configuration.ssid" to ssid)).getOrThrow()
            }
            // If both lists are empty, the summary tells the user to change the name on their own
            // access point instead of reporting a change.
            out += if (wl.isEmpty() && wifi.isEmpty()) {
                "Aucun WiFi intégré au MikroTik : nom du WiFi à changer sur votre point d'accès"
            } else {
                "Nom du WiFi : « $ssid » (${wl.size + wifi.size} radio(s))"
            }
        }
        return out
    }
}

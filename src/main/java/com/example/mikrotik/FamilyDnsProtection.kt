/*
 * Redirects DNS for hotspot-authenticated clients on a RouterOS router to a filtering resolver,
 * and can undo the change. preview checks the chosen hotspot interface and that no pending backup
 * or marked NAT rules exist, then captures the current DNS settings in a plan. apply re-checks
 * that state and saves a local backup before any router change. It then sets the filtering DNS,
 * inserts two dst-nat rules at the top of the NAT table, installs a per-minute scheduler running
 * the guard script and runs a one-off copy of it. restore refuses if DNS or rules were changed
 * elsewhere, then undoes apply and marks the backup restored. Router writes go through the
 * injected write function; reads go through api.
 */
package com.example.mikrotik

import com.example.data.RouterLocalStore
import kotlinx.coroutines.delay
import org.json.JSONObject

class FamilyDnsProtection(
    private val api: RouterTransport,
    private val store: RouterLocalStore,
    private val scope: String,
    private val write: suspend (String, Map<String, String>) -> Unit
) {
    /**
     * Limits DNS maps to these two properties, so equality checks against plan.previous ignore
     * other DNS fields.
     */
    private val dnsKeys = listOf("servers", "use-doh-server")

    companion object {
        private const val FILTER_DNS = "1.1.1.3,1.0.0.3"
        const val NAT = "/ip/firewall/nat"
        const val MARK = "KAWAR-FAMILY-DNS-v1"
        const val GUARD = "kawar-wifi-sain-guard"
        const val LIMITS = "Filtre IPv4 de domaines adultes connus, pas une analyse des vidéos. VPN, DNS chiffré, IPv6 et contenus sur des plateformes autorisées peuvent le contourner. Les DNS généraux du routeur changent ; ses entrées DNS locales sont conservées."

        // RouterOS script: re-enables the filter when the filtering DNS answers,
        // otherwise suspends it and falls back to the previous servers.
        fun guardScript(previousServers: String): String {
            val previous = previousServers.filter { it.isLetterOrDigit() || it in ".,:" }
            // Tries each filtering address in turn. It switches only when the marked rules are in
            // the opposite state, so repeated runs change nothing. Each switch also removes
            // tracked connections to port 53, so clients stop reusing the old DNS path.
            return "/ip dns cache flush" +
                "; :local ok 0" +
                "; :do {:resolve \"www.google.com\" server=1.1.1.3; :set ok 1} on-error={:set ok 0}" +
                "; :if (\$ok = 0) do={:do {:resolve \"www.google.com\" server=1.0.0.3; :set ok 1} on-error={:set ok 0}}" +
                "; :if (\$ok = 1) do={:if ([:len [/ip firewall nat find comment=\"$MARK\" disabled=yes]] > 0) do={/ip firewall nat enable [/ip firewall nat find comment=\"$MARK\"]; /ip dns set servers=$FILTER_DNS; :do {:foreach c in=[/ip firewall connection find dst-address~\":53\"] do={:do {/ip firewall connection remove \$c} on-error={}}} on-error={}; :log info \"KAWAR Wi-Fi Sain : filtre retabli\"}}" +
                "; :if (\$ok = 0) do={:if ([:len [/ip firewall nat find comment=\"$MARK\" disabled=no]] > 0) do={/ip firewall nat disable [/ip firewall nat find comment=\"$MARK\"]; /ip dns set servers=\"$previous\"; :do {:foreach c in=[/ip firewall connection find dst-address~\":53\"] do={:do {/ip firewall connection remove \$c} on-error={}}} on-error={}; :log warning \"KAWAR Wi-Fi Sain : DNS filtrant injoignable, filtre suspendu\"}}"
        }

        // Polls the script job list once per second until no job with this name remains. Returns
        // true when the job has gone, and false on timeout or when the print call fails.
        suspend fun awaitScript(api: RouterTransport, name: String, timeoutMs: Long = 45000L): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            delay(500)
            while (System.currentTimeMillis() < deadline) {
                val rows = api.executeCommand("/system/script/job/print", mapOf(".proplist" to ".id,script")).getOrNull()
                    ?: return false
                if (rows.none { it["script"] == name }) return true
                delay(1000)
            }
            return false
        }
    }
    /**
     * Holds the failure message of the one-off guard check in apply; apply clears it on every
     * call.
     */
    var lastCheckError: String? = null
        private set

    private suspend fun dns(): Map<String, String> {
        // single() throws unless the print returns exactly one row.
        val row = api.executeCommand("/ip/dns/print", mapOf(".proplist" to "servers,use-doh-server")).getOrThrow().single()
        return row.filterKeys { it in dnsKeys }
    }

    suspend fun interfaces(): List<String> = api.executeCommand(
        "/ip/hotspot/print",
        mapOf(".proplist" to "name,interface")
    ).getOrThrow().mapNotNull { it["interface"] }.distinct()

    /**
     * A missing record gives null, which is not false. A record without a "restored" key reads as
     * false through optBoolean and counts as a pending backup.
     */
    fun hasBackup(): Boolean =
        store.get(scope, "command-backup", MARK)?.first?.optBoolean("restored") == false

    /**
     * The checks run in order: interface, pending backup, then stray marked rules. The first
     * failure throws before the DNS read.
     */
    suspend fun preview(router: String, iface: String): FamilyDnsPlan {
        require(iface in interfaces()) { "Choisissez une interface HotSpot existante." }
        check(!hasBackup()) { "Une configuration ou une opération incomplète existe déjà. Restaurez-la avant de recommencer." }
        check(rules().isEmpty()) { "Règles KAWAR déjà présentes sans sauvegarde locale. Ne les écrasez pas ; vérification manuelle requise." }
        return FamilyDnsPlan(scope, router, iface, dns())
    }

    private suspend fun rules(): List<Map<String, String>> =
        api.executeCommand(
            "/ip/firewall/nat/print",
            mapOf(".proplist" to ".id,comment,chain,protocol,dst-port,action,to-addresses,to-ports,in-interface,dst-address-type,hotspot,disabled"),
            listOf("comment=$MARK")
        ).getOrThrow()

    /**
     * With "!local", queries addressed to the router itself are not redirected; only queries to
     * outside servers are rewritten to the filter.
     */
    fun rule(iface: String, protocol: String): Map<String, String> = mapOf(
        "chain" to "dstnat",
        "in-interface" to iface,
        "hotspot" to "auth",
        "protocol" to protocol,
        "dst-port" to "53",
        "dst-address-type" to "!local",
        "action" to "dst-nat",
        "to-addresses" to "1.1.1.3",
        "to-ports" to "53",
        "comment" to MARK,
        "disabled" to "no"
    )

    /**
     * Because && binds tighter than ||, "disabled" always matches, so a rule the guard disabled
     * still counts as ours. "hotspot" matches when the row lacks it or when it equals the expected
     * value. Every other key must be equal.
     */
    private fun sameRule(row: Map<String, String>, expected: Map<String, String>) =
        expected.all { (key, value) ->
            (key == "disabled" || key == "hotspot" && row[key] == null || row[key] == value)
        }

    private suspend fun guards(): List<Map<String, String>> =
        api.executeCommand(
            "/system/scheduler/print",
            mapOf(".proplist" to ".id"),
            listOf("name=$GUARD")
        ).getOrThrow()

    /**
     * Returns true only if every marked rule is still enabled after the guard check, which may
     * have disabled them when the filter was unreachable.
     */
    suspend fun apply(plan: FamilyDnsPlan): Boolean {
        check(plan.scope == scope && plan.iface in interfaces()) { "Le routeur ou l’interface a changé." }
        check(!hasBackup() && rules().isEmpty() && dns() == plan.previous) { "Configuration modifiée depuis l’aperçu. Relisez-la." }
        // The backup is written before any router change, so a throw at any later step leaves a
        // restore possible.
        store.put(scope, "command-backup", MARK, JSONObject().put("previous", JSONObject(plan.previous)).put("interface", plan.iface).put("restored", false))
        // Clears use-doh-server only when the router reported it, so the dns() comparison below
        // sees the same keys.
        val desiredDns = mapOf("servers" to FILTER_DNS) +
            if ("use-doh-server" in plan.previous) mapOf("use-doh-server" to "") else emptyMap()
        write("/ip/dns/set", desiredDns)
        check(dns() == desiredDns) { "Modification DNS non confirmée. Sauvegarde conservée pour restauration." }
        for (protocol in listOf("udp", "tcp")) {
            // The current top rule is re-read on each pass. udp goes first, then tcp is placed
            // before it, so both end up above all existing rules, with tcp first. In an empty
            // table the rule is simply appended.
            val top = api.executeCommand("/ip/firewall/nat/print", mapOf(".proplist" to ".id")).getOrThrow().firstOrNull()?.get(".id")
            write("$NAT/add", rule(plan.iface, protocol) + if (top == null) emptyMap() else mapOf("place-before" to top))
        }
        val added = rules()
        check(added.size == 2 && listOf("udp", "tcp").all { p -> added.any { sameRule(it, rule(plan.iface, p)) } }) {
            "Règles non confirmées. Restauration disponible."
        }
        // Removes any existing guard scheduler first, so only one remains.
        guards().forEach { write("/system/scheduler/remove", mapOf(".id" to it.getValue(".id"))) }
        write(
            "/system/scheduler/add",
            mapOf(
                "name" to GUARD,
                "interval" to "1m",
                "comment" to "KAWAR : garde-fou Wi-Fi Sain (ne pas modifier)",
                "on-event" to guardScript(plan.previous["servers"] ?: "")
            )
        )
        write("/ip/dns/cache/flush", emptyMap())
        lastCheckError = null
        // Failures here are recorded rather than thrown, so apply still returns the rule state.
        // The script id is read before the run so the script can be removed afterwards, even if
        // awaitScript times out.
        runCatching {
            val oldCheck = api.executeCommand("/system/script/print", mapOf(".proplist" to ".id"), listOf("name=$GUARD-check")).getOrThrow()
            oldCheck.forEach { write("/system/script/remove", mapOf(".id" to it.getValue(".id"))) }
            write("/system/script/add", mapOf("name" to "$GUARD-check", "source" to guardScript(plan.previous["servers"] ?: "")))
            val id = api.executeCommand("/system/script/print", mapOf(".proplist" to ".id"), listOf("name=$GUARD-check")).getOrThrow().single().getValue(".id")
            write("/system/script/run", mapOf("number" to "$GUARD-check"))
            awaitScript(api, "$GUARD-check")
            write("/system/script/remove", mapOf(".id" to id))
        }.onFailure { lastCheckError = it.message }
        return rules().all { it["disabled"] in setOf("false", "no") }
    }

    suspend fun restore() {
        val record = store.get(scope, "command-backup", MARK)?.first ?: error("Aucune sauvegarde pour ce compte et ce routeur.")
        check(!record.optBoolean("restored")) { "Déjà restauré." }
        val previous = RouterLocalStore.map(record.getJSONObject("previous"))
        val desiredDns = mapOf("servers" to FILTER_DNS) +
            if ("use-doh-server" in previous) mapOf("use-doh-server" to "") else emptyMap()
        val currentDns = dns()
        // Accepts three DNS states: the filtering DNS; the previous DNS; and the previous servers
        // with DoH cleared. The third case covers the guard's fallback, which restores the servers
        // but not use-doh-server.
        check(currentDns == desiredDns || currentDns == previous || currentDns == previous + (desiredDns - "servers")) { "DNS modifiés ailleurs. Restauration automatique refusée pour préserver ces changements." }
        val backupIface = record.getString("interface")
        val currentRules = rules()
        // Each marked rule must match the udp or tcp shape for the backed-up interface; no rules
        // at all also passes.
        check(currentRules.all { row -> listOf("udp", "tcp").any { p -> sameRule(row, rule(backupIface, p)) } }) { "Une règle a été modifiée ailleurs. Vérification manuelle nécessaire." }
        // Removes the scheduler before the rules and DNS, so the guard cannot re-enable or switch
        // anything mid-restore.
        guards().forEach { write("/system/scheduler/remove", mapOf(".id" to it.getValue(".id"))) }
        currentRules.forEach { write("/ip/firewall/nat/remove", mapOf(".id" to it.getValue(".id"))) }
        write("/ip/dns/set", previous)
        check(rules().isEmpty()) { "Restauration non confirmée. Sauvegarde conservée." }
        check(dns() == previous) { "Restauration non confirmée. Sauvegarde conservée." }
        write("/ip/dns/cache/flush", emptyMap())
        // The backup is marked restored only after both checks pass; any earlier failure leaves it
        // pending for another attempt.
        store.put(scope, "command-backup", MARK, record.put("restored", true))
    }
}

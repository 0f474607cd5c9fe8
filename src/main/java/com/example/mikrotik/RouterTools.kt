/*
 * Defines the fixed list of router tools, each pairing a stable id and French user-facing text
 * with one RouterOS API path and a fixed map of parameters sent with it. Read tools mostly pass a
 * ".proplist" so the router returns only the named fields, and every tool that changes router
 * state sets writes to true. The "watch-on" entry installs a scheduler whose name, comment and
 * script text are repeated in WATCH_NAME, WATCH_MARKER and watchScript, so the catalog entry and
 * those constants describe the same router object.
 */
package com.example.mikrotik

/**
 * The fixed catalog of bounded router tools.
 */
object RouterTools {
    /**
     * Holds 22 entries with distinct ids; five set writes: cloud-enable, cloud-refresh, flush,
     * watch-on and watch-off. Two ids, "capabilities" and "health", share the path
     * /system/resource/print and differ only in id and text. The "hotspot-active-count" entry
     * sends "count-only" with an empty value plus a one-field proplist, so the router returns a
     * count instead of session rows. The watch-on script logs a warning when cpu-load exceeds 90
     * or free-memory drops below 16777216 bytes (16 MiB), for example CPU=95 with 200 MiB free. It
     * runs every minute under the read, write and test policies.
     */
    val catalog: List<RouterTool> = listOf(
        RouterTool(
            "capabilities", "Compatibilité et permissions",
            "Sonder les menus réellement accessibles, sans modifier le routeur ni lire tous les comptes.",
            "/system/resource/print",
        ),
        RouterTool(
            "health", "Santé du routeur", "CPU, mémoire et version réels, à la demande.",
            "/system/resource/print",
        ),
        RouterTool(
            "clock", "Horloge & expiration", "Contrôler la date utilisée pour les échéances.",
            "/system/clock/print",
        ),
        RouterTool(
            "servers", "Serveurs HotSpot", "Interfaces et serveurs configurés.",
            "/ip/hotspot/print",
        ),
        RouterTool(
            "services", "Services API", "Vérifier les ports et réseaux autorisés, sans les ouvrir.",
            "/ip/service/print",
            mapOf(".proplist" to ".id,name,port,address,disabled"),
        ),
        RouterTool(
            "dns", "Résolveurs DNS", "Lire les résolveurs configurés sans les modifier.",
            "/ip/dns/print",
            mapOf(".proplist" to "servers,dynamic-servers,allow-remote-requests,cache-size,cache-used"),
        ),
        RouterTool(
            "monitors", "Moniteurs d’expiration", "Inspection des schedulers ; aucune suppression automatique.",
            "/system/scheduler/print",
            mapOf(".proplist" to ".id,name,interval,disabled,run-count,comment"),
        ),
        RouterTool(
            "ping", "Test de connectivité", "5 sondes ICMP vers 1.1.1.1 depuis le routeur.",
            "/ping", mapOf("address" to "1.1.1.1", "count" to "5"),
        ),
        RouterTool(
            "interfaces", "Interfaces réseau", "État, MTU et compteurs, sans configuration sensible.",
            "/interface/print",
            mapOf(".proplist" to ".id,name,type,mtu,running,disabled,rx-byte,tx-byte"),
        ),
        RouterTool(
            "bridges", "Ponts réseau", "Ponts actifs et interfaces associées.",
            "/interface/bridge/port/print",
            mapOf(".proplist" to ".id,interface,bridge,disabled"),
        ),
        RouterTool(
            "addresses", "Adressage IP", "Adresses IPv4 et interfaces associées.",
            "/ip/address/print",
            mapOf(".proplist" to ".id,address,network,interface,disabled"),
        ),
        RouterTool(
            "pools", "Pools d'adresses", "Plages d'adresses configurées pour vos clients.",
            "/ip/pool/print",
            mapOf(".proplist" to ".id,name,ranges,next-pool"),
        ),
        RouterTool(
            "dhcp", "Serveurs DHCP", "Interfaces, pools et état des serveurs DHCP.",
            "/ip/dhcp-server/print",
            mapOf(".proplist" to ".id,name,interface,address-pool,disabled"),
        ),
        RouterTool(
            "cloud", "DNS Cloud", "Nom DNS, adresse publique et état DDNS.",
            "/ip/cloud/print",
            mapOf(".proplist" to "dns-name,public-address,ddns-enabled,status"),
        ),
        RouterTool(
            "cloud-enable", "Activer mon DNS Cloud",
            "Active le DDNS MikroTik, sans ouvrir de port ni modifier le pare-feu. Ce nom DNS ne constitue pas un VPN.",
            "/ip/cloud/set", mapOf("ddns-enabled" to "yes"), writes = true,
        ),
        RouterTool(
            "cloud-refresh", "Actualiser mon DNS Cloud",
            "Demande une nouvelle publication de l'adresse publique et relit l'état. Nécessite un service Cloud disponible sur le routeur.",
            "/ip/cloud/force-update", writes = true,
        ),
        RouterTool(
            "ntp", "Synchronisation horaire", "État du client NTP si ce menu est disponible.",
            "/system/ntp/client/print",
            mapOf(".proplist" to "enabled,mode"),
        ),
        RouterTool(
            "wireguard", "Interfaces WireGuard",
            "Interfaces VPN sur les routeurs compatibles. Aucune clé privée n'est lue.",
            "/interface/wireguard/print",
            mapOf(".proplist" to ".id,name,listen-port,mtu,disabled,running"),
        ),
        RouterTool(
            "hotspot-active-count", "Nombre de connexions",
            "Compter les sessions HotSpot sans charger leurs détails.",
            "/ip/hotspot/active/print", mapOf("count-only" to "", ".proplist" to ".id"),
        ),
        RouterTool(
            "flush", "Vider le cache DNS",
            "Les prochaines requêtes DNS seront résolues à nouveau. Aucun réglage permanent modifié.",
            "/ip/dns/cache/flush", writes = true,
        ),
        // Autonomous watchdog: a CPU/RAM check scheduled on the router every
        // minute, logging a warning when thresholds are exceeded.
        RouterTool(
            "watch-on", "Surveillance autonome",
            "Installer un contrôle CPU/RAM chaque minute. Alerte dans le journal MikroTik, même application fermée. Pas de notification push.",
            "/system/scheduler/add",
            mapOf(
                "name" to "kawar-health-watch",
                "comment" to "kawar-owned:health-watch:v1",
                "interval" to "1m",
                "policy" to "read,write,test",
                "on-event" to ":local cpu [/system resource get cpu-load]; " +
                    ":local mem [/system resource get free-memory]; " +
                    ":if ((\$cpu > 90) or (\$mem < 16777216)) do={ " +
                    ":log warning (\"KAWAR health: CPU=\" . \$cpu . \"% free-memory=\" . \$mem); };",
            ),
            writes = true,
        ),
        RouterTool(
            "watch-off", "Arrêter la surveillance",
            "Retirer uniquement le moniteur de santé créé par KAWAR. Ne touche pas aux expirations HotSpot.",
            "/system/scheduler/remove", writes = true,
        ),
    )

    /**
     * Must stay equal to the "comment" value in the watch-on entry, because the catalog repeats
     * the literal instead of referring to this constant; changing one alone makes the two
     * disagree.
     */
    const val WATCH_MARKER = "kawar-owned:health-watch:v1"
    /**
     * Matches the "name" parameter of the watch-on scheduler; as with the marker, the catalog
     * holds its own copy of this string, so edit both together.
     */
    const val WATCH_NAME = "kawar-health-watch"

    /** The script installed on the router by the "watch-on" tool. */
    val watchScript: String =
        ":local cpu [/system resource get cpu-load]; " +
            ":local mem [/system resource get free-memory]; " +
            ":if ((\$cpu > 90) or (\$mem < 16777216)) do={ " +
            ":log warning (\"KAWAR health: CPU=\" . \$cpu . \"% free-memory=\" . \$mem); };"
}

/*
 * Runs a health check of a MikroTik RouterOS router. It provides a fixed list of API reads,
 * parsers for their replies, an analysis that turns them into metrics, findings and a 0–100 score,
 * and repair actions built from router commands. The caller runs each entry of reads, plus
 * healthRead for the detected major version and optionally a ping. It then passes the replies to
 * analyze in the same order, because analyze looks every reply up by its position. Findings carry
 * the repair actions built by the functions here, which adapt command syntax to the RouterOS major
 * and minor version. The object keeps no mutable state: time comes from the phone time passed in,
 * and the backup name comes from the current clock.
 */
package com.example.mikrotik

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Santé du routeur : lectures, diagnostic et correctifs.
 *
 * Objet pur (aucune dépendance Android) : l'ensemble des commandes et la logique
 * d'analyse sont testables hors appareil.
 */
object RouterHealth {

    /**
     * Path of read 0. analyze takes CPU, memory, storage, uptime, version, board and bad-block
     * values from this single record.
     */
    const val RESOURCE = "/system/resource/print"
    /**
     * Used only by healthRead, which picks the property list from the major version.
     */
    const val HEALTH = "/system/health/print"

    /**
     * Shared by reads 9, 10 and 11, so they return a count rather than every row. analyze's
     * countOf reads that count from the ret field of the first reply row.
     */
    private val count = mapOf("count-only" to "", ".proplist" to ".id")

    // ---- Lectures (ordre utilisé par [analyze]) ----

    val reads: List<RouterRead> = listOf(
        // 0 — ressources brutes + niveau blocs défectueux.
        RouterRead(
            path = RESOURCE,
            params = mapOf(
                ".proplist" to "uptime,version,cpu-load,free-memory,total-memory," +
                    "free-hdd-space,total-hdd-space,board-name,architecture-name," +
                    "cpu-count,write-sect-since-reboot,bad-blocks"
            )
        ),
        // 1 — identité.
        RouterRead("/system/identity/print", mapOf(".proplist" to "name")),
        // 2 — horloge du routeur + fuseau enregistré.
        RouterRead(
            "/system/clock/print",
            mapOf(".proplist" to "date,time,time-zone-name")
        ),
        // 3 — état de la synchronisation NTP.
        RouterRead("/system/ntp/client/print", mapOf(".proplist" to "enabled")),
        // 4 — résolveur DNS : servi aux clients hotspot ?
        RouterRead("/ip/dns/print", mapOf(".proplist" to "servers,dynamic-servers,allow-remote-requests")),
        // 5 — services d'administration (telnet / FTP non sécurisés).
        RouterRead("/ip/service/print", mapOf(".proplist" to ".id,name,disabled,port,address")),
        // 6 — serveurs hotspot et leur interface.
        RouterRead(
            "/ip/hotspot/print",
            mapOf(".proplist" to ".id,name,interface,disabled")
        ),
        // 7 — interfaces (état des interfaces hotspot).
        RouterRead("/interface/print", mapOf(".proplist" to ".id,name,type,running,disabled")),
        // 8 — firmware flashé vs firmware de RouterOS.
        RouterRead(
            "/system/routerboard/print",
            mapOf(".proplist" to "routerboard,current-firmware,upgrade-firmware")
        ),
        // 9 — volume de scripts (archives de ventes Mikhmon accumulées).
        RouterRead("/system/script/print", count),
        // 10 — sessions actives.
        RouterRead("/ip/hotspot/active/print", count),
        // 11 — table des hôtes hotspot.
        RouterRead("/ip/hotspot/host/print", count),
        // 12 — partage Internet : règle srcnat / masquerade encore présente ?
        RouterRead(
            "/ip/firewall/nat/print",
            mapOf(".proplist" to ".id,chain,action,out-interface,out-interface-list,disabled")
        ),
        // 13 — routage par défaut (tient-on encore Internet ?).
        RouterRead(
            "/ip/route/print",
            mapOf(".proplist" to ".id,gateway,active,disabled"),
            listOf("dst-address=0.0.0.0/0")
        ),
        // 14 — profils hotspot (méthode de connexion, nom DNS du portail).
        RouterRead(
            "/ip/hotspot/profile/print",
            mapOf(".proplist" to ".id,name,dns-name,login-by")
        ),
        // 15 — client DHCP du côté WAN (si le bail fournisseur a sauté, pas d'Internet).
        RouterRead("/ip/dhcp-client/print", mapOf(".proplist" to ".id,interface,status,disabled"))
    )

    /** Lecture de la table `health` : champs `name,value,type` à partir de
     *  RouterOS 7, `voltage`/`temperature` avant. */
    fun healthRead(major: Int): RouterRead =
        RouterRead(HEALTH, mapOf(".proplist" to if (major >= 7) "name,value,type" else "voltage,temperature"))

    /** Version majeure d'une chaîne type « 6.49.10 (stable) » ou « 7.17 ». */
    fun major(version: String): Int =
        Regex("^(\\d+)").find(version.trim())?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /**
     * Returns the number after the first dot, or 0 when there is none. "6.49.10 (stable)" gives
     * 49, "7.17" gives 17 and "7" gives 0. Only clockFix uses it, to pick the date format from
     * 7.10 on.
     */
    private fun minor(version: String): Int =
        Regex("^\\d+\\.(\\d+)").find(version.trim())?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /**
     * Table `health` → map {nom → valeur}, selon la forme de la réponse :
     * RouterOS 7 renvoie `{name,value,type}` par capteur ; RouterOS 6 renvoie tous
     * les capteurs sur une seule ligne (`{voltage,temperature}`).
     */
    fun sensors(rows: List<Map<String, String>>): Map<String, Double> {
        // Sensor name to numeric value. Keys coming from later rows overwrite earlier ones.
        val out = mutableMapOf<String, Double>()
        // A row with a name key is a RouterOS 7 sensor row. A row without one is the RouterOS 6
        // single row, where every column is a sensor.
        for (row in rows) {
            val name = row["name"]
            if (name != null) {
                // Only the value column is kept, and only if it parses as a number. A text state
                // or an empty value adds no entry.
                row["value"]?.toDoubleOrNull()?.let { out[name] = it }
            } else {
                // Each numeric column becomes its own sensor. For example, {voltage=24.1,
                // temperature=41} gives voltage→24.1 and temperature→41.0.
                for ((k, v) in row) v.toDoubleOrNull()?.let { out[k] = it }
            }
        }
        return out
    }

    // ---- Correctifs « en un clic » ----

    /**
     * Remettre l'horloge du routeur à l'heure, synchronisation automatique comprise.
     * Date au format ISO à partir de RouterOS 7.10, `MMM/dd/yyyy` avant ; serveurs
     * NTP par nom sur RouterOS 7, par adresse (`primary-ntp`/`secondary-ntp`) avant.
     */
    fun clockFix(major: Int, version: String, timeZone: String, now: Long): RepairAction {
        // Versions above 7, and 7.x with minor 10 or more, get ISO dates. "7.9" gives minor 9 and
        // so MMM/dd/yyyy, "7.12" gives yyyy-MM-dd, and "6.49" or an unreadable version (major 0)
        // gives MMM/dd/yyyy.
        val iso = major > 7 || (major == 7 && minor(version) >= 10)
        // An unknown zone ID makes TimeZone return GMT. The date and time would then be formatted
        // in UTC, while the router zone is still set to the given name.
        val zone = TimeZone.getTimeZone(timeZone)
        // The US locale gives an English month abbreviation such as "Mar", lowercased to "mar" in
        // the command. The date and the time are formatted from the same instant in the same zone.
        val date = SimpleDateFormat(if (iso) "yyyy-MM-dd" else "MMM/dd/yyyy", Locale.US)
            .apply { this.timeZone = zone }.format(Date(now))
        // A 24-hour clock, so "HH" never needs an AM/PM marker on the router side.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).apply { this.timeZone = zone }.format(Date(now))
        // RouterOS 7 takes NTP servers by name in servers. Earlier versions take two addresses in
        // primary-ntp and secondary-ntp, and both cases set enabled=yes.
        val ntp = if (major >= 7) mapOf(
            "enabled" to "yes",
            "servers" to "time.cloudflare.com,pool.ntp.org"
        ) else mapOf(
            "enabled" to "yes",
            "primary-ntp" to "162.159.200.1",
            "secondary-ntp" to "162.159.200.123"
        )
        // Command order matters. The zone is written first, so the local date and time sent next
        // are read in the same zone they were formatted in. NTP is enabled last.
        return RepairAction(
            id = "clock",
            label = "Mettre le routeur à l'heure",
            description = "Fuseau $timeZone, heure du téléphone, puis synchronisation " +
                "NTP automatique. Indispensable pour l'expiration des tickets.",
            commands = listOf(
                RouterCommand("/system/clock/set", mapOf("time-zone-name" to timeZone)),
                RouterCommand("/system/clock/set", mapOf("date" to date.lowercase(Locale.US), "time" to time)),
                RouterCommand("/system/ntp/client/set", ntp)
            )
        )
    }

    /**
     * Serveurs DNS + `allow-remote-requests` : sans cela le résolveur refuse les
     * requêtes des clients du hotspot.
     */
    fun dnsFix(hasServers: Boolean): RepairAction {
        val label = "Réparer le DNS"
        // The text depends on the case: with existing servers only client requests are opened, and
        // without them two servers are added as well.
        val desc = if (hasServers) "Autorise les requêtes DNS des clients (nécessaire au portail hotspot)."
            else "Ajoute les serveurs DNS 1.1.1.1 et 8.8.8.8 et autorise les requêtes des clients."
        // With servers already present (static or dynamic), only allow-remote-requests is written
        // and the existing list stays as it is. Otherwise the fixed server list is written too.
        val params = mutableMapOf<String, String>()
        if (!hasServers) params["servers"] = "1.1.1.1,8.8.8.8"
        params["allow-remote-requests"] = "yes"
        // The cache flush runs after the set, so answers cached under the old settings are
        // dropped.
        return RepairAction(
            "dns", label, desc,
            listOf(RouterCommand("/ip/dns/set", params), RouterCommand("/ip/dns/cache/flush"))
        )
    }

    /**
     * The upgrade command does not restart the router; the new firmware only applies after a
     * reboot, which is why a confirmation text is attached.
     */
    fun firmwareFix(): RepairAction = RepairAction(
        id = "firmware",
        label = "Mettre à jour le firmware",
        description = "Installe le firmware correspondant à RouterOS. Il sera actif " +
            "après le prochain redémarrage.",
        commands = listOf(RouterCommand("/system/routerboard/upgrade")),
        confirm = "Le firmware sera mis à jour puis le routeur devra redémarrer. Continuer ?"
    )

    /**
     * All ids go into one disable command as a comma-separated numbers value. analyze passes the
     * .id of each enabled telnet or ftp row from read 5.
     */
    fun secureServices(ids: List<String>): RepairAction = RepairAction(
        id = "services",
        label = "Fermer telnet et FTP",
        description = "Ces accès non chiffrés sont la cible n°1 des piratages. Winbox, l'API " +
            "et le portail ne sont pas touchés.",
        commands = listOf(
            RouterCommand("/ip/service/disable", mapOf("numbers" to ids.joinToString(",")))
        )
    )

    /**
     * The action id includes the hotspot .id, so several disabled hotspots give distinct actions.
     * numbers is the row .id from read 6.
     */
    fun enableHotspot(id: String, name: String): RepairAction = RepairAction(
        id = "hotspot-$id",
        label = "Réactiver le hotspot $name",
        description = "Le serveur hotspot est désactivé : plus personne ne peut se connecter.",
        commands = listOf(RouterCommand("/ip/hotspot/enable", mapOf("numbers" to id)))
    )

    /**
     * Same pattern as enableHotspot, for an interface row .id from read 7.
     */
    fun enableInterface(id: String, name: String): RepairAction = RepairAction(
        id = "iface-$id",
        label = "Réactiver l'interface $name",
        description = "L'interface du hotspot est désactivée.",
        commands = listOf(RouterCommand("/interface/enable", mapOf("numbers" to id)))
    )

    /**
     * Adds a srcnat masquerade rule leaving through the given interface. analyze passes the WAN
     * interface taken from the DHCP client read and offers no action when it found none.
     */
    fun natFix(wan: String): RepairAction = RepairAction(
        id = "nat",
        label = "Rétablir le partage Internet",
        description = "Ajoute la règle de partage (masquerade) sur $wan : les clients du hotspot " +
            "retrouvent Internet.",
        commands = listOf(
            RouterCommand(
                "/ip/firewall/nat/add",
                mapOf(
                    "chain" to "srcnat",
                    "action" to "masquerade",
                    "out-interface" to wan,
                    "comment" to "KAWAR : partage Internet"
                )
            )
        )
    )

    /**
     * Re-enables one existing NAT rule by .id. analyze passes the first srcnat rule when every one
     * of them is disabled.
     */
    fun enableNat(id: String): RepairAction = RepairAction(
        id = "nat-on",
        label = "Réactiver le partage Internet",
        description = "La règle de partage existe mais elle est désactivée.",
        commands = listOf(RouterCommand("/ip/firewall/nat/enable", mapOf("numbers" to id)))
    )

    /** Réactive le client DHCP WAN s'il est désactivé, sinon lui fait
     *  redemander une adresse au fournisseur. */
    fun dhcpClientFix(id: String, disabled: Boolean): RepairAction = RepairAction(
        id = "wan-dhcp",
        label = if (disabled) "Réactiver l'accès fournisseur" else "Renouveler l'adresse fournisseur",
        description = if (disabled)
            "Le client DHCP de l'entrée Internet est désactivé."
            else "Redemande une adresse au fournisseur (Starlink, box, 4G) : corrige souvent " +
                "une coupure après une panne de courant.",
        commands = listOf(
            RouterCommand(
                if (disabled) "/ip/dhcp-client/enable" else "/ip/dhcp-client/renew",
                mapOf("numbers" to id)
            )
        )
    )

    /** Ajoute http-chap et http-pap aux méthodes de connexion du profil hotspot. */
    fun loginByFix(id: String, name: String, current: String): RepairAction {
        // Keeps the current methods, trimmed and without blanks, appends http-chap and http-pap,
        // and drops duplicates in first-seen order. "cookie, mac" gives
        // "cookie,mac,http-chap,http-pap", and "http-pap" gives "http-pap,http-chap".
        val methods = (current.split(',').map { it.trim() }.filter { it.isNotEmpty() } +
            listOf("http-chap", "http-pap")).distinct().joinToString(",")
        // The profile is addressed by .id in the set command, not by numbers as in the enable and
        // disable actions.
        return RepairAction(
            id = "login-by-$id",
            label = "Réparer la page de connexion « $name »",
            description = "Active la connexion par la page du portail (http-chap et http-pap).",
            commands = listOf(
                RouterCommand("/ip/hotspot/profile/set", mapOf(".id" to id, "login-by" to methods))
            )
        )
    }

    /** Réparation « client » sans risque : DNS ouvert aux clients + cache vidé +
     *  hôtes non connectés retirés. */
    fun clientAccessFix(hasServers: Boolean): RepairAction {
        // dnsFix is used only for its commands (DNS set, then cache flush). The host cleanup
        // command follows them, so DNS changes run first.
        val dns = dnsFix(hasServers)
        return RepairAction(
            id = "client-access",
            label = "Réparer l'accès des clients",
            description = "DNS ouvert aux clients, cache DNS vidé et appareils non connectés " +
                "retirés de la table : corrige la plupart des portails qui ne s'affichent plus.",
            commands = dns.commands + removeUnauthorizedHosts.commands
        )
    }

    // ---- Actions courantes ----

    /** Vider le cache DNS : répare les sites qui ne s'ouvrent plus ou pointent
     *  vers une ancienne adresse. */
    val dnsFlush = RepairAction(
        id = "dns-flush", label = "Vider le cache DNS",
        description = "Corrige les sites qui ne s'ouvrent plus ou pointent vers une ancienne adresse.",
        commands = listOf(RouterCommand("/ip/dns/cache/flush"))
    )

    /** Retire de la table hotspot les appareils non autorisés (déjà connus mais
     *  pas connectés), ce qui libère de la mémoire. */
    val removeUnauthorizedHosts = RepairAction(
        id = "hosts", label = "Nettoyer les appareils non connectés",
        description = "Supprime de la table hotspot les appareils qui ne sont pas connectés. " +
            "Libère la mémoire ; les clients connectés ne sont pas touchés.",
        commands = listOf(
            RouterCommand(
                "/ip/hotspot/host/remove",
                idsFrom = RouterRead("/ip/hotspot/host/print", mapOf(".proplist" to ".id"), listOf("authorized=false"))
            )
        )
    )

    /** Efface les cookies hotspot : les clients devront se reconnecter avec leur
     *  code — utile après un changement de profil. */
    val flushCookies = RepairAction(
        id = "cookies", label = "Effacer les cookies hotspot",
        description = "Les clients devront retaper leur code au prochain accès. Utile après " +
            "un changement de profil.",
        commands = listOf(
            RouterCommand("/ip/hotspot/cookie/remove", idsFrom = RouterRead("/ip/hotspot/cookie/print", mapOf(".proplist" to ".id")))
        ),
        confirm = "Tous les clients devront se reconnecter avec leur code. Continuer ?"
    )

    /** Déconnecte toutes les sessions actives (les tickets restent valables). */
    val disconnectAll = RepairAction(
        id = "kick-all", label = "Déconnecter toutes les sessions",
        description = "Coupe toutes les sessions hotspot actives (les tickets restent valables).",
        commands = listOf(
            RouterCommand("/ip/hotspot/active/remove", idsFrom = RouterRead("/ip/hotspot/active/print", mapOf(".proplist" to ".id")))
        ),
        confirm = "Toutes les personnes connectées seront coupées. Continuer ?"
    )

    /** Sauvegarde complète de la configuration (fichier .backup sur le routeur). */
    val backup: RepairAction get() = RepairAction(
        id = "backup", label = "Créer une sauvegarde",
        description = "Enregistre une sauvegarde complète de la configuration dans les fichiers du routeur.",
        commands = listOf(
            RouterCommand(
                "/system/backup/save",
                mapOf("name" to "kawar-" + SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()))
            )
        )
    )

    /**
     * The only action in this object with disconnects = true, since a reboot also cuts the link to
     * the router. Like flushCookies and disconnectAll, it asks for confirmation.
     */
    val reboot = RepairAction(
        id = "reboot", label = "Redémarrer le routeur",
        description = "Redémarrage complet (environ 1 minute). Toutes les sessions sont coupées.",
        commands = listOf(RouterCommand("/system/reboot")),
        confirm = "Le routeur va redémarrer et tous les clients seront coupés pendant " +
            "environ une minute. Redémarrer maintenant ?",
        disconnects = true
    )

    // ---- Analyse ----

    /**
     * Construit le bilan à partir des lectures, dans l'ordre de [reads].
     * Une lecture absente vaut `null` : elle est ignorée et signalée dans le bilan.
     */
    fun analyze(
        rows: List<List<Map<String, String>>?>,
        health: List<Map<String, String>>?,
        ping: Triple<Int, Int, Int?>?,
        phoneTime: Long,
        timeZone: String
    ): HealthReport {
        // Returns the first row of read i. If the read failed (null) or returned no row, it
        // returns an empty map, so single-record reads such as identity, clock, NTP, DNS and
        // routerboard simply yield missing keys.
        fun one(i: Int) = rows.getOrNull(i)?.firstOrNull().orEmpty()
        // For the count reads 9–11. Returns null when the read failed or the ret field is absent
        // or not an integer, in which case no metric is added.
        fun countOf(i: Int) = rows.getOrNull(i)?.firstOrNull()?.get("ret")?.toIntOrNull()

        // Everything below relies on rows following the order of reads. Index 0 is the resource
        // record.
        val resource = one(0)
        val version = resource["version"] ?: ""
        // 0 when the version is missing or unreadable. That skips the RouterOS 7 hardware check
        // and makes clockFix use the pre-7 command forms.
        val major = major(version)
        val findings = mutableListOf<HealthFinding>()
        val metrics = mutableListOf<HealthMetric>()

        // --- Ressources ---
        resource["cpu-load"]?.toIntOrNull()?.let { cpu ->
            val sev = when {
                // 90 % and above is critical, 75–89 % is a warning. For example, a cpu-load of 80
                // gives WARNING, and the host cleanup is offered.
                cpu >= 90 -> HealthSeverity.CRITICAL
                cpu >= 75 -> HealthSeverity.WARNING
                else -> HealthSeverity.OK
            }
            metrics += HealthMetric("Processeur", "$cpu %", sev)
            // The metric is recorded at every level; a finding is added only for WARNING or
            // CRITICAL.
            if (sev != HealthSeverity.OK) findings += HealthFinding(
                "cpu",
                "Processeur très chargé ($cpu %)",
                "Le routeur ralentit tout le réseau. Causes fréquentes : trop d'appareils, " +
                    "cache DNS saturé, attaques sur les services ouverts.",
                sev,
                removeUnauthorizedHosts
            )
        }

        val freeRam = resource["free-memory"]?.toLongOrNull()
        val totalRam = resource["total-memory"]?.toLongOrNull()
        // Both values must parse and the total must be positive. This also keeps the division
        // below from dividing by zero.
        if (freeRam != null && totalRam != null && totalRam > 0) {
            // The integer percentage is truncated. 7 MiB free of 64 MiB gives 700/64 = 10 %, which
            // is a WARNING (below 15 but not below 8).
            val freePct = (freeRam * 100 / totalRam).toInt()
            val sev = when {
                freePct < 8 -> HealthSeverity.CRITICAL
                freePct < 15 -> HealthSeverity.WARNING
                else -> HealthSeverity.OK
            }
            // Sizes are shown through mb, so small amounts appear in whole MiB.
            metrics += HealthMetric("Mémoire libre", "${mb(freeRam)} / ${mb(totalRam)} ($freePct %)", sev)
            if (sev != HealthSeverity.OK) findings += HealthFinding(
                "ram",
                "Mémoire presque pleine ($freePct % libre)",
                "Risque de blocage ou de redémarrage spontané.",
                sev,
                removeUnauthorizedHosts
            )
        }

        val freeHdd = resource["free-hdd-space"]?.toLongOrNull()
        val totalHdd = resource["total-hdd-space"]?.toLongOrNull()
        if (freeHdd != null && totalHdd != null && totalHdd > 0) {
            // Same truncated integer percentage as for memory.
            val freePct = (freeHdd * 100 / totalHdd).toInt()
            val sev = when {
                // Fewer than 1 000 000 free bytes is critical whatever the ratio. 900 000 free of
                // 16 MiB is 5 %, so the percentage rule alone would not make it critical, but the
                // byte floor does.
                freeHdd < 1_000_000 || freePct < 5 -> HealthSeverity.CRITICAL
                freePct < 12 -> HealthSeverity.WARNING
                else -> HealthSeverity.OK
            }
            metrics += HealthMetric("Stockage libre", "${mb(freeHdd)} / ${mb(totalHdd)} ($freePct %)", sev)
            // No repair action is attached; freeing files is left to the user.
            if (sev != HealthSeverity.OK) findings += HealthFinding(
                "disk",
                "Stockage presque plein ($freePct % libre)",
                "Les sauvegardes, la page de connexion et les mises à jour peuvent échouer. " +
                    "Supprimez les anciens fichiers (sauvegardes, paquets) dans Winbox > Files.",
                sev
            )
        }

        // The value may end with a percent sign. Any positive amount gives a fixed WARNING with
        // the backup action.
        resource["bad-blocks"]?.let { bb ->
            val pct = bb.removeSuffix("%").toDoubleOrNull()
            if (pct != null && pct > 0) findings += HealthFinding(
                "flash",
                "Mémoire flash usée (${pct} % de blocs défectueux)",
                "La mémoire interne du routeur s'abîme : prévoyez son remplacement et " +
                    "gardez une sauvegarde.",
                HealthSeverity.WARNING,
                backup
            )
        }

        // The raw uptime text is shown as is. Its value parsed by RouterOsTime.seconds, when below
        // 900 (15 minutes), adds an INFO finding.
        resource["uptime"]?.let { up ->
            metrics += HealthMetric("Allumé depuis", up)
            RouterOsTime.seconds(up)?.let { s ->
                if (s < 900) findings += HealthFinding(
                    "uptime",
                    "Redémarré il y a moins de 15 minutes",
                    "Si vous ne l'avez pas redémarré, vérifiez l'alimentation électrique " +
                        "(coupures, onduleur).",
                    HealthSeverity.INFO
                )
            }
        }

        if (version.isNotBlank()) {
            // The board name is appended after a bullet only when present.
            val board = resource["board-name"]?.let { " • $it" } ?: ""
            metrics += HealthMetric("RouterOS", "$version$board")
        }

        // --- Version inadaptée au matériel ---
        if (major >= 7 && totalRam != null && totalRam <= 64L * 1024 * 1024) {
            // Raised for RouterOS 7 or later on boards with at most 64 MiB of RAM (67 108 864
            // bytes). It carries link = "downgrade" instead of a repair action.
            findings += HealthFinding(
                "version",
                "RouterOS 7 sur un petit routeur${resource["board-name"]?.let { " ($it)" } ?: ""}",
                "Ce modèle a ${mb(totalRam)} de mémoire. RouterOS 6 (version long-term) y est " +
                    "plus léger et plus stable pour un hotspot. Vous pouvez choisir de revenir " +
                    "à la version 6 : l'application vous guide ou le fait pour vous, avec une " +
                    "sauvegarde.",
                HealthSeverity.WARNING,
                link = "downgrade"
            )
        }

        // --- Température / tension (table `health`) ---
        val sensors = sensors(health.orEmpty())
        (sensors["temperature"] ?: sensors["cpu-temperature"] ?: sensors["board-temperature1"])?.let { temp ->
            val sev = when {
                // The temperature comes from the first of temperature, cpu-temperature and
                // board-temperature1 that exists. 80 °C and above is critical, 70 °C and above a
                // warning.
                temp >= 80.0 -> HealthSeverity.CRITICAL
                temp >= 70.0 -> HealthSeverity.WARNING
                else -> HealthSeverity.OK
            }
            // The shown value is truncated to whole degrees. 79.9 appears as 79 °C yet is still
            // rated WARNING from the unrounded value.
            metrics += HealthMetric("Température", "${temp.toInt()} °C", sev)
            if (sev != HealthSeverity.OK) findings += HealthFinding(
                "temp",
                "Routeur trop chaud (${temp.toInt()} °C)",
                "Placez-le à l'ombre, dans un endroit aéré, loin du toit en tôle. La chaleur " +
                    "provoque coupures et pannes.",
                sev
            )
        }
        // Only 0.1–10.5 V is a warning. A reading of 0 and anything above 10.5 V count as OK.
        sensors["voltage"]?.let { v ->
            val sev = if (v in 0.1..10.5) HealthSeverity.WARNING else HealthSeverity.OK
            // The French locale gives a comma decimal, so 24.0 is shown as "24,0 V".
            metrics += HealthMetric("Alimentation", String.format(Locale.FRANCE, "%.1f V", v), sev)
            if (sev != HealthSeverity.OK) findings += HealthFinding(
                "volt",
                String.format(Locale.FRANCE, "Tension d'alimentation faible (%.1f V)", v),
                "Adaptateur ou câble PoE fatigué : risque de redémarrages. Testez un autre " +
                    "bloc d'alimentation.",
                sev
            )
        }

        // --- Horloge (contrôle décisif : expiration des tickets) ---
        val clk = one(2)
        // A missing zone name falls back to UTC. A missing date or time makes both parse patterns
        // fail, which gives null.
        val routerMs = parseRouterTime(clk["date"].orEmpty(), clk["time"].orEmpty(),
            clk["time-zone-name"].orEmpty().ifBlank { "UTC" })
        // Booleans are accepted as either "true" or "yes", as everywhere else in this method.
        val ntpEnabled = one(3)["enabled"] in listOf("true", "yes")
        // Always built, because it is also the clock entry of the report's tools list.
        val clockFix = clockFix(major, version, timeZone, phoneTime)
        if (routerMs == null) {
            findings += HealthFinding(
                "clock", "Heure du routeur illisible", "Remettez le routeur à l'heure.",
                HealthSeverity.WARNING, clockFix
            )
        } else {
            // Whole minutes, truncated. A router 5 min 59 s off gives 5 and is still OK.
            val diffMin = abs(routerMs - phoneTime) / 60000L // robuste au sens du décalage
            // The metric shows the router's raw date and time text and turns WARNING from 6
            // minutes of drift.
            metrics += HealthMetric("Heure du routeur", "${clk["date"]} ${clk["time"]}",
                if (diffMin > 5) HealthSeverity.WARNING else HealthSeverity.OK)
            // The drift case takes precedence. While the clock is off, the NTP state is not
            // reported separately, and the clock action turns NTP on anyway.
            when {
                // More than 60 minutes is critical, 6–60 a warning. For example, 150 minutes is
                // shown as "2 h 30 min" and rated CRITICAL.
                diffMin > 5 -> findings += HealthFinding(
                    "clock",
                    "Heure du routeur décalée de ${diffMin.toFmtMinutes()}",
                    "Les tickets expirent au mauvais moment et les rapports de ventes sont faux.",
                    if (diffMin > 60) HealthSeverity.CRITICAL else HealthSeverity.WARNING,
                    clockFix
                )
                // Reached only when the clock is within 5 minutes but NTP is not enabled.
                !ntpEnabled -> findings += HealthFinding(
                    "ntp", "Synchronisation automatique de l'heure désactivée",
                    "L'heure dérivera après chaque coupure de courant.",
                    HealthSeverity.INFO, clockFix
                )
            }
        }

        // --- DNS + accès des clients ---
        val dnsRow = one(4)
        val servers = dnsRow["servers"].orEmpty()
        val dynamicServers = dnsRow["dynamic-servers"].orEmpty()
        // Static or dynamic servers both count as having DNS.
        val hasServers = servers.isNotBlank() || dynamicServers.isNotBlank()
        val allowRemote = dnsRow["allow-remote-requests"] in listOf("true", "yes")
        // The hotspot server rows (read 6), used here only to decide whether refusing remote DNS
        // requests matters.
        val servers_ = rows.getOrNull(6).orEmpty()
        // The DNS metric and findings are skipped when read 4 failed, so a failed read is not
        // reported as "no DNS server".
        if (rows.getOrNull(4) != null) {
            // Static and dynamic lists are joined by a space, and "aucun" is shown when both are
            // empty.
            metrics += HealthMetric("DNS", "${servers} ${dynamicServers}".trim().ifBlank { "aucun" },
                if (hasServers) HealthSeverity.OK else HealthSeverity.CRITICAL)
            // Only the first matching case is reported. The no-server action also opens remote
            // requests; the refusal case needs at least one hotspot server.
            when {
                !hasServers -> findings += HealthFinding(
                    "dns", "Aucun serveur DNS",
                    "Le routeur et les clients ne peuvent pas ouvrir les sites par leur nom.",
                    HealthSeverity.CRITICAL, dnsFix(false)
                )
                // Le DNS doit être servi aux clients du hotspot.
                !allowRemote && servers_.isNotEmpty() -> findings += HealthFinding(
                    "dns-remote",
                    "Le DNS refuse les clients du hotspot",
                    "La page de connexion peut ne pas s'afficher et la navigation échouer.",
                    HealthSeverity.WARNING, dnsFix(true)
                )
            }
        }

        // --- Ping Internet WAN depuis le routeur ---
        if (ping != null) {
            // The triple is (sent, received, average ms), as returned by pingResult.
            val (sent, recv, avgMs) = ping
            // Integer loss percentage. 4 sent and 3 received gives 25, and 0 sent counts as 100.
            val loss = if (sent > 0) (sent - recv) * 100 / sent else 100
            val sev = when {
                // No reply is critical. Any loss, or an average above 300 ms, is a warning, and a
                // missing average counts as 0.
                recv == 0 -> HealthSeverity.CRITICAL
                loss > 0 || (avgMs ?: 0) > 300 -> HealthSeverity.WARNING
                else -> HealthSeverity.OK
            }
            // Shows "injoignable" when nothing came back, otherwise something like "3/4 réponses •
            // 42 ms".
            metrics += HealthMetric(
                "Internet du routeur",
                if (recv == 0) "injoignable" else "$recv/$sent réponses${avgMs?.let { " • $it ms" } ?: ""}",
                sev
            )
            // An OK ping adds only the metric. The unstable case offers the DNS cache flush.
            when {
                recv == 0 -> findings += HealthFinding(
                    "wan", "Le routeur n'a pas accès à Internet",
                    "Vérifiez la connexion du fournisseur (Starlink, fibre, 4G) et le câble " +
                        "WAN. Les clients ne pourront pas naviguer.",
                    sev
                )
                sev == HealthSeverity.WARNING -> findings += HealthFinding(
                    "wan-slow", "Connexion Internet instable",
                    "Pertes : $loss %, délai moyen ${avgMs ?: "?"} ms. La navigation des clients " +
                        "sera lente.",
                    sev,
                    dnsFlush
                )
            }
        }

        // --- Services d'administration non sécurisés ---
        val insecure = rows.getOrNull(5).orEmpty().filter {
            // Service rows named telnet or ftp whose disabled flag is neither true nor yes. A
            // missing flag therefore counts as enabled.
            it["name"] in listOf("telnet", "ftp") && it["disabled"] !in listOf("true", "yes")
        }
        if (insecure.isNotEmpty()) {
            // The names of the open services are listed in the title. Only rows that have an .id
            // are passed to secureServices.
            findings += HealthFinding(
                "services",
                "Services non sécurisés ouverts : ${insecure.joinToString { it["name"].orEmpty() }}",
                "Telnet et FTP transmettent les mots de passe en clair.",
                HealthSeverity.WARNING,
                secureServices(insecure.mapNotNull { it[".id"] })
            )
        }

        // --- Hotspot et ses interfaces ---
        val interfaces = rows.getOrNull(7).orEmpty()
        // Read 6 again; interfaces are matched against these rows by name.
        val hotspots = rows.getOrNull(6).orEmpty()
        // Separates a failed read (null, no finding) from a successful read with no hotspot server
        // (INFO).
        if (rows.getOrNull(6) != null && hotspots.isEmpty()) {
            findings += HealthFinding(
                "hotspot-none", "Aucun serveur hotspot",
                "Configurez un hotspot (IP > Hotspot > Setup) pour vendre des tickets.",
                HealthSeverity.INFO
            )
        }
        for (hs in hotspots) {
            // A disabled hotspot is critical. The enable action is attached only when the row has
            // an .id.
            if (hs["disabled"] in listOf("true", "yes")) {
                findings += HealthFinding(
                    "hotspot-${hs[".id"]}", "Hotspot « ${hs["name"].orEmpty()} » désactivé",
                    "Plus aucun client ne peut se connecter à ce hotspot.",
                    HealthSeverity.CRITICAL,
                    hs[".id"]?.let { enableHotspot(it, hs["name"].orEmpty()) }
                )
            }
            // The interface is found by comparing its name with the hotspot's interface field. If
            // none matches, no interface check is made.
            val iface = interfaces.firstOrNull { it["name"] == hs["interface"] }
            when {
                iface == null -> {}
                // A disabled interface is reported instead of its link state; the two cases
                // exclude each other.
                iface["disabled"] in listOf("true", "yes") -> findings += HealthFinding(
                    "iface-${iface[".id"]}", "Interface « ${iface["name"]} » désactivée",
                    "Le hotspot « ${hs["name"].orEmpty()} » ne fonctionne plus.",
                    HealthSeverity.CRITICAL,
                    iface[".id"]?.let { enableInterface(it, iface["name"].orEmpty()) }
                )
                // A non-running interface is a warning unless it is a bridge. No repair action is
                // attached.
                iface["running"] !in listOf("true", "yes") && iface["type"] != "bridge" -> findings += HealthFinding(
                    "link-${iface[".id"]}", "Interface « ${iface["name"]} » sans lien",
                    "Câble débranché, point d'accès éteint ou port défectueux.",
                    HealthSeverity.WARNING
                )
            }
        }

        // --- Firmware déphasé ---
        val rb = one(8)
        val cur = rb["current-firmware"].orEmpty()
        val up = rb["upgrade-firmware"].orEmpty()
        // Both firmware strings must be present. Any textual difference, not an ordered version
        // comparison, raises the INFO finding.
        if (cur.isNotBlank() && up.isNotBlank() && cur != up) {
            findings += HealthFinding(
                "firmware", "Firmware en retard ($cur → $up)",
                "Le firmware ne correspond pas à la version de RouterOS.",
                HealthSeverity.INFO, firmwareFix()
            )
        }

        // --- Scripts (archives Mikhmon) ---
        countOf(9)?.let { n ->
            metrics += HealthMetric("Scripts", "$n", if (n > 3000) HealthSeverity.WARNING else HealthSeverity.OK)
            // More than 3000 scripts is a WARNING; exactly 3000 stays OK.
            if (n > 3000) findings += HealthFinding(
                "scripts", "$n scripts stockés",
                "Les archives de ventes Mikhmon s'accumulent et ralentissent le routeur. " +
                    "Synchronisez les rapports dans l'app pour les conserver localement.",
                HealthSeverity.WARNING
            )
        }

        // --- Sessions / table hôtes ---
        countOf(10)?.let { metrics += HealthMetric("Sessions actives", "$it") }
        // The active session count (read 10) is only shown. The host table (read 11) raises a
        // finding above 1500 entries.
        countOf(11)?.let { n ->
            metrics += HealthMetric("Appareils détectés", "$n")
            if (n > 1500) findings += HealthFinding(
                "hosts", "$n appareils dans la table hotspot",
                "Une table trop grande consomme mémoire et processeur.",
                HealthSeverity.WARNING,
                removeUnauthorizedHosts
            )
        }

        // --- Sortie WAN ---
        val wanDhcp = rows.getOrNull(15).orEmpty()
        // The WAN interface is taken from the first enabled DHCP client, else from the first
        // client even if disabled. It is null without any DHCP client, which leaves natFix out.
        val wanIface = wanDhcp.firstOrNull { it["disabled"] !in listOf("true", "yes") }?.get("interface")
            ?: wanDhcp.firstOrNull()?.get("interface")

        // --- Partage Internet : la règle de masquerade existe-t-elle et est-elle active ? ---
        rows.getOrNull(12)?.let { nat ->
            val masq = nat.filter {
                // src-nat rules count as sharing as well as masquerade, but only in the srcnat
                // chain.
                it["chain"] == "srcnat" &&
                    it["action"] in listOf("masquerade", "src-nat")
            }
            when {
                // With no such rule the finding is critical. natFix is offered only when a WAN
                // interface is known.
                masq.isEmpty() -> findings += HealthFinding(
                    "nat", "Les clients n'ont pas de partage Internet",
                    "Aucune règle de partage (masquerade) : le routeur a Internet mais pas les " +
                        "clients du hotspot.",
                    HealthSeverity.CRITICAL,
                    wanIface?.let { natFix(it) }
                )
                // Rules exist but every one is disabled, so the first is offered for re-enabling.
                // When at least one is enabled, nothing is reported.
                masq.all { it["disabled"] in listOf("true", "yes") } -> findings += HealthFinding(
                    "nat-off", "Partage Internet désactivé",
                    "La règle de partage existe mais elle est désactivée : les clients n'ont pas Internet.",
                    HealthSeverity.CRITICAL,
                    masq.first()[".id"]?.let { enableNat(it) }
                )
            }
        }

        // --- Routage par défaut absent ou inactif : le routeur ne sort plus ---
        rows.getOrNull(13)?.let { routes ->
            val usable = routes.filter { it["active"] in listOf("true", "yes") &&
                it["disabled"] !in listOf("true", "yes") }
            if (usable.isEmpty()) findings += HealthFinding(
                "route", "Aucune route active vers Internet",
                "Le routeur ne sait pas où envoyer le trafic Internet. Vérifiez le câble et " +
                    "l'équipement du fournisseur.",
                HealthSeverity.CRITICAL,
                wanDhcp.firstOrNull()?.get(".id")?.let { dhcpClientFix(it, wanDhcp.first()["disabled"] in listOf("true", "yes")) }
            )
        }

        // --- Client DHCP WAN sans bail ---
        wanDhcp.firstOrNull { it["disabled"] !in listOf("true", "yes") &&
            it["status"].orEmpty().isNotBlank() && it["status"] != "bound" }?.let { w ->
            findings += HealthFinding(
                "wan-dhcp", "Pas d'adresse du fournisseur sur ${w["interface"]}",
                "État : ${w["status"]}. Le modem/Starlink ne répond pas ou le câble WAN est " +
                    "débranché.",
                HealthSeverity.CRITICAL,
                w[".id"]?.let { dhcpClientFix(it, false) }
            )
        }

        // --- Profils hotspot : méthode de connexion et nom du portail ---
        rows.getOrNull(14).orEmpty().forEach { p ->
            val id = p[".id"] ?: return@forEach
            // Checked only when a hotspot server exists and login-by is not blank. The checks are
            // substring tests on the comma list.
            val loginBy = p["login-by"].orEmpty()
            if (hotspots.isNotEmpty() && loginBy.isNotBlank() &&
                !loginBy.contains("http-chap") && !loginBy.contains("http-pap")) {
                // Critical, with loginByFix adding both HTTP methods to this profile.
                findings += HealthFinding(
                    "login-by-$id",
                    "Le portail « ${p["name"]} » n'accepte pas les codes",
                    "La connexion par la page du portail est désactivée (login-by = $loginBy).",
                    HealthSeverity.CRITICAL,
                    loginByFix(id, p["name"].orEmpty(), loginBy)
                )
            }
            // A portal name without a dot, or ending in .local, is warned about. Blank names are
            // ignored.
            val dnsName = p["dns-name"].orEmpty()
            if (dnsName.isNotBlank() && (!dnsName.contains('.') || dnsName.endsWith(".local"))) {
                findings += HealthFinding(
                    "dns-name-$id", "Nom du portail « $dnsName » peu fiable",
                    "Sans point (ex. wifi.net) ou en .local, certains téléphones n'ouvrent pas " +
                        "la page de connexion. Choisissez un nom comme « wifi.portail.example » dans " +
                        "le profil du hotspot.",
                    HealthSeverity.WARNING
                )
            }
        }

        // --- Lectures qui ont échoué (droits read restreints, par exemple) ---
        val missing = rows.count { it == null }
        // Counts failed entries of rows only; the health table and the ping are not counted.
        if (missing > 0) findings += HealthFinding(
            "partial", "$missing lecture(s) impossible(s)",
            "Une partie du bilan manque (droits de l'utilisateur API limités ou routeur trop chargé).",
            HealthSeverity.INFO
        )

        // Findings sharing an id keep only the first. Two hotspots on the same disabled interface
        // therefore give one iface- finding, penalised once.
        val uniqueFindings = findings.distinctBy { it.id }
        // The score loses 25 per critical, 10 per warning and 2 per info finding. One critical,
        // two warnings and one info give 100 − 47 = 53, and the result is clamped to 0..100.
        val penalty = uniqueFindings.sumOf {
            when (it.severity) {
                HealthSeverity.CRITICAL -> 25
                HealthSeverity.WARNING -> 10
                HealthSeverity.INFO -> 2
                HealthSeverity.OK -> 0
            }
        }
        val score = (100 - penalty).coerceIn(0, 100)
        // The same tool set is listed whatever the findings. clientAccessFix uses the DNS state
        // read above, and backup is a getter, so its name carries the time of this call.
        val actions = listOf(
            clientAccessFix(hasServers),
            clockFix,
            dnsFlush,
            removeUnauthorizedHosts,
            flushCookies,
            disconnectAll,
            backup,
            reboot
        )
        // Same truncated free-RAM percentage as above. memoryUsedPct is its complement, so 10 %
        // free gives 90.
        val ramPctFree = if (freeRam != null && totalRam != null && totalRam > 0) (freeRam * 100 / totalRam).toInt() else null
        // The identity falls back to "MikroTik" when the name is missing or blank. clients reuses
        // the active session count.
        return HealthReport(
            identity = one(1)["name"]?.takeIf { it.isNotBlank() } ?: "MikroTik",
            version = version,
            major = major,
            score = score,
            metrics = metrics,
            findings = uniqueFindings.sortedByDescending { it.severity },
            tools = actions,
            checkedAt = phoneTime,
            cpu = resource["cpu-load"]?.toIntOrNull(),
            memoryUsedPct = ramPctFree?.let { 100 - it },
            clients = countOf(10),
            board = resource["board-name"].orEmpty(),
            wanInterface = wanIface,
            totalMemory = totalRam,
            architecture = resource["architecture-name"].orEmpty()
        )
    }

    /**
     * Interprète la réponse du ping : la dernière ligne contenant `sent` donne
     * (envoyés, reçus, délai moyen en ms). Le délai `avg-rtt` est lu sous la forme
     * « 12ms » ou, à défaut, comme une durée RouterOS.
     */
    fun pingResult(rows: List<Map<String, String>>): Triple<Int, Int, Int?> {
        // The summary is the last row carrying a sent key.
        val summary = rows.lastOrNull { it.containsKey("sent") }
        // Without a summary, every row counts as a sent probe with no reply, so analyze rates the
        // router as unreachable.
        if (summary == null) return Triple(rows.size, 0, null)
        // Missing or non-numeric fields fall back to the row count for sent and 0 for received.
        val sent = summary["sent"]?.toIntOrNull() ?: rows.size
        val received = summary["received"]?.toIntOrNull() ?: 0
        // "12ms" or "12.7ms" gives 12, truncated. A value with no number-then-ms part is parsed by
        // RouterOsTime.seconds and scaled to milliseconds.
        val avg = summary["avg-rtt"]?.let {
            Regex("([\\d.]+)ms").find(it)?.groupValues?.get(1)?.toDoubleOrNull()
                ?.toInt() ?: RouterOsTime.seconds(it)?.let { s -> (s * 1000).toInt() }
        }
        return Triple(sent, received, avg)
    }

    /**
     * Horodate en ms epoch une date/heure RouterOS dans son fuseau enregistré,
     * quel que soit le format (6 : `MMM/dd/yyyy`, 7 : `yyyy-MM-dd`).
     */
    fun parseRouterTime(date: String, time: String, zone: String): Long? {
        // An unknown zone ID makes TimeZone return GMT.
        val tz = TimeZone.getTimeZone(zone)
        // Tries the ISO pattern first, then the RouterOS 6 one; the first that parses wins.
        for (pat in listOf("yyyy-MM-dd HH:mm:ss", "MMM/dd/yyyy HH:mm:ss")) {
            try {
                // Non-lenient parsing rejects out-of-range fields, so a mismatched pattern fails
                // instead of producing a shifted date.
                val fmt = SimpleDateFormat(pat, Locale.US).apply { timeZone = tz; isLenient = false }
                // Les mois anglais sont en « Jan », « Feb » : mettre la première lettre en majuscule.
                val norm = date.replaceFirstChar { it.uppercase() }
                // Any parse exception moves on to the next pattern. ISO dates start with a digit,
                // so capitalising leaves them unchanged.
                return fmt.parse("$norm $time")?.time
            } catch (_: Throwable) {}
        }
        // Null when neither pattern fits, which analyze reports as an unreadable router time.
        return null
    }

    /**
     * Binary units. At least 1 GiB shows one decimal with a comma (1.5 GiB → "1,5 Go"). Smaller
     * values are truncated whole MiB, so 700 000 bytes shows "0 Mo".
     */
    private fun mb(bytes: Long): String =
        if (bytes >= 1024L * 1024 * 1024) String.format(Locale.FRANCE, "%.1f Go", bytes / (1024.0 * 1024 * 1024))
        else "${bytes / (1024 * 1024)} Mo"

    /**
     * Minutes to a short label. 1440 and above shows whole days only (3000 → "2 j"), 60 and above
     * shows hours and minutes (150 → "2 h 30 min"), and anything less shows minutes.
     */
    private fun Long.toFmtMinutes(): String = when {
        this >= 1440 -> "${this / 1440} j"
        this >= 60 -> "${this / 60} h ${this % 60} min"
        else -> "$this min"
    }
}

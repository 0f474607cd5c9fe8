package com.example.mikrotik

/**
 * Pure helpers behind the router-automation features: scheduled power, speed limit, social-app
 * blocking, login-by management and boost.
 *
 * The whole feature rests on one rule: **every object KAWAR creates carries a known name or comment
 * prefix** ([PREFIX]), with one per feature ([POWER], [SPEED], [SOCIAL], [BOOST]) so the features
 * clean up independently. The cleanup plans only ever match objects bearing these names or
 * comments — a user's own scheduler / firewall entries are never touched.
 */
object RouterAutomations {

    private const val ALL_DAYS = ",sun,mon,tue,wed,thu,fri,sat"

    const val PREFIX = "kawar-auto"
    const val POWER = "$PREFIX-power"
    const val SPEED = "$PREFIX-speed"
    const val SOCIAL = "$PREFIX-social"
    const val BOOST = "$PREFIX-boost"

    // ===== Validation =====

    /** Normalises an "HH:MM" time, rejecting anything outside 00:00-23:59. */
    fun clock(value: String): String {
        val match = Regex("(\\d{1,2})(?::(\\d{1,2}))?").matchEntire(value.trim())
            ?: throw IllegalArgumentException("Heure invalide : utilisez HH:MM (ex. 02:00).")
        val h = match.groupValues[1].toInt()
        // Missing minutes count as 0.
        val m = match.groupValues[2].ifEmpty { "0" }.toInt()
        require(h in 0..23 && m in 0..59) { "Heure invalide : utilisez HH:MM (ex. 02:00)." }
        return "%02d:%02d:00".format(h, m)
    }

    /** Normalises a RouterOS rate ("512k", "2M", "10M"), rejecting anything without a positive number. */
    fun rate(value: String): String {
        val cleaned = value.trim().replace(',', '.').replace(" ", "")
        val number = cleaned.dropLastWhile { it.isLetter() }.toDoubleOrNull() ?: 0.0
        require(cleaned.matches(Regex("\\d+(\\.\\d+)?[kKmMgG]?"))) { "Débit invalide : ex. 512k, 2M, 10M." }
        require(number > 0) { "Débit invalide : ex. 512k, 2M, 10M." }
        // Suffixes as RouterOS writes them: lowercase k, uppercase M and G.
        return cleaned.replace('m', 'M').replace('g', 'G').replace('K', 'k')
    }

    /** The `time=` ranges for [from, to] — wrapping past midnight when [to] is before [from]. */
    fun timeRanges(from: String, to: String): List<String> {
        val a = clock(from)
        val b = clock(to)
        require(a != b) { "L'heure de début et l'heure de fin doivent être différentes." }
        return if (a < b) {
            listOf("$a-$b$ALL_DAYS")
        } else {
            // Wraps past midnight: two ranges, one from the start and one up to the end.
            listOf(a + "-23:59:59$ALL_DAYS", "00:00:00-" + b + "$ALL_DAYS")
        }
    }

    // ===== 1. Scheduled power =====

    fun powerCleanup(): List<Cleanup> = listOf(
        Cleanup("/system/scheduler/print", "/system/scheduler/remove", "name=$POWER"),
    )

    /**
     * Daily reboot or shutdown. RouterOS cannot power the box ON, so [reboot] only controls the
     * action: a scheduled reboot is true hands-off automation, a scheduled shutdown needs someone to
     * press the button again.
     */
    fun powerSteps(time: String, reboot: Boolean): List<Step> {
        val t = clock(time)
        return listOf(
            Step(
                path = "/system/scheduler/add",
                params = mapOf(
                    "name" to POWER,
                    "start-time" to t,
                    "interval" to "1d",
                    "on-event" to if (reboot) "/system reboot" else "/system shutdown",
                    "comment" to if (reboot) "KAWAR : redémarrage quotidien" else "KAWAR : arrêt quotidien (rallumage manuel)",
                ),
            ),
        )
    }

    // ===== 2. Speed limit =====

    fun speedCleanup(): List<Cleanup> = listOf(
        Cleanup("/queue/tree/print", "/queue/tree/remove", "name=$SPEED"),
        Cleanup("/system/scheduler/print", "/system/scheduler/remove", "name=$SPEED-on"),
        Cleanup("/system/scheduler/print", "/system/scheduler/remove", "name=$SPEED-off"),
    )

    /**
     * Caps traffic on [iface] from [from] to [to]. The queue-tree limit is created DISABLED and two
     * schedulers enable and disable it, so no permanent cap is ever in place.
     */
    fun speedSteps(iface: String, maxDown: String, from: String, to: String): List<Step> {
        require(iface.isNotBlank() && iface.none { it == '"' || it == '\n' }) { "Interface du hotspot introuvable." }
        val start = clock(from)
        val end = clock(to)
        require(start != end) { "L'heure de début et l'heure de fin doivent être différentes." }
        val limit = rate(maxDown)
        return listOf(
            Step(
                path = "/queue/tree/add",
                params = mapOf(
                    "name" to SPEED,
                    "parent" to iface,
                    "max-limit" to limit,
                    "disabled" to "yes",
                    "comment" to "KAWAR : débit réduit $start" + " - " + end,
                ),
            ),
            Step(
                path = "/system/scheduler/add",
                params = mapOf(
                    "name" to "$SPEED-on",
                    "start-time" to start,
                    "interval" to "1d",
                    "on-event" to "/queue tree enable [find name=\"$SPEED\"]",
                    "comment" to "KAWAR : début du débit réduit",
                ),
            ),
            Step(
                path = "/system/scheduler/add",
                params = mapOf(
                    "name" to "$SPEED-off",
                    "start-time" to end,
                    "interval" to "1d",
                    "on-event" to "/queue tree disable [find name=\"$SPEED\"]",
                    "comment" to "KAWAR : fin du débit réduit",
                ),
            ),
        )
    }

    // ===== 3. Social-app blocking =====

    /**
     * The apps KAWAR can block, each with the TLS SNI patterns its traffic is identified by. SNI is
     * plaintext in the TLS ClientHello, so `tls-host` works directly in forward rules.
     * `*pattern*` is RouterOS' own wildcard syntax.
     */
    val SOCIAL_HOSTS: LinkedHashMap<String, List<String>> = linkedMapOf(
        "tiktok" to listOf("*tiktok*", "*byteoversea*", "*ibytedtos*", "*muscdn*", "*ttwstatic*", "*byteimg*"),
        "facebook" to listOf("*facebook*", "*fbcdn*", "*fbsbx*", "*messenger*"),
        "instagram" to listOf("*instagram*", "*cdninstagram*"),
        "youtube" to listOf("*youtube*", "*googlevideo*", "*ytimg*"),
    )

    /**
     * Blocks the selected [apps] from [from] to [to]. Two layers: TCP/443 rejected by SNI (the
     * browser/app sees a clean refusal instead of hanging) plus UDP/443 dropped — QUIC-based apps
     * fall back to TCP, which the reject rules cover. Each host and time range gets its own rule.
     */
    fun socialSteps(apps: Set<String>, from: String, to: String): List<Step> {
        require(apps.isNotEmpty() && apps.all { it in SOCIAL_HOSTS }) { "Choisissez au moins une application." }
        val ranges = timeRanges(from, to)
        val hosts = apps.flatMap { SOCIAL_HOSTS.getValue(it) }
        val tcpRules = hosts.flatMap { host ->
            ranges.map { range ->
                Step(
                    path = "/ip/firewall/filter/add",
                    params = mapOf(
                        "chain" to "forward",
                        "protocol" to "tcp",
                        "dst-port" to "443",
                        "tls-host" to host,
                        "action" to "reject",
                        "reject-with" to "tcp-reset",
                        "time" to range,
                        "comment" to SOCIAL,
                    ),
                    placeFirst = true,
                )
            }
        }
        val udpDrop = ranges.map { range ->
            Step(
                path = "/ip/firewall/filter/add",
                params = mapOf(
                    "chain" to "forward",
                    "protocol" to "udp",
                    "dst-port" to "443",
                    "action" to "drop",
                    "time" to range,
                    "comment" to SOCIAL,
                ),
                placeFirst = true,
            )
        }
        // UDP drops first, then the per-host TCP rejects.
        return udpDrop + tcpRules
    }

    // ===== Data model =====

    data class Cleanup(val printPath: String, val removePath: String, val query: String)

    data class Step(val path: String, val params: Map<String, String>, val placeFirst: Boolean = false)

    // ===== 4. Login-By management =====

    /**
     * The login-by list with one more method appended, as one comma-separated list. Null when that
     * method is already present (nothing to change).
     */
    fun loginByWithPap(current: String): String? {
        val tokens = current.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if ("http-pap" in tokens) return null
        return (tokens + "http-pap").joinToString(",")
    }

    // ===== 5. Boost =====

    /** The router's own values Boost changes, kept so they can be restored. */
    data class BoostBackup(
        val tcp: String,
        val udp: String,
        val cache: String,
        val services: List<String>,
        val bandwidth: String,
    ) {
        /** The backup doubles as the marker comment of Boost's drop-invalid rule. */
        fun encode(): String =
            "$BOOST|tcp=$tcp|udp=$udp|cache=$cache" + "|svc=" + services.joinToString(",") + "|bw=" + bandwidth

        companion object {
            /** The backup, or null when [comment] is not a Boost marker. */
            fun decode(comment: String): BoostBackup? {
                if (!comment.startsWith("$BOOST|")) return null
                val fields = comment.split('|').drop(1).mapNotNull {
                    it.split('=', limit = 2).takeIf { kv -> kv.size == 2 }?.let { kv -> kv[0] to kv[1] }
                }.toMap()
                return BoostBackup(
                    tcp = fields["tcp"] ?: "",
                    udp = fields["udp"] ?: "",
                    cache = fields["cache"] ?: "",
                    services = (fields["svc"] ?: "").split(',').filter { it in BOOST_SERVICES },
                    bandwidth = fields["bw"] ?: "",
                )
            }
        }
    }

    /** The services a [BoostBackup] may record. */
    val BOOST_SERVICES = listOf("telnet", "ftp")

    /**
     * Tunes the connection-tracking timeouts, the DNS cache and the bandwidth server, and adds a
     * drop-invalid forward rule placed first whose comment carries [backup].
     */
    fun boostSteps(backup: BoostBackup): List<Step> {
        return listOf(
            Step(
                path = "/ip/firewall/connection/tracking/set",
                params = mapOf(
                    "tcp-established-timeout" to "1h",
                    "udp-timeout" to "10s",
                ),
            ),
            Step("/ip/dns/set", mapOf("cache-size" to "4096KiB")),
            Step("/tool/bandwidth-server/set", mapOf("enabled" to "no")),
            Step(
                path = "/ip/firewall/filter/add",
                params = mapOf(
                    "chain" to "forward",
                    "connection-state" to "invalid",
                    "action" to "drop",
                    "comment" to backup.encode(),
                ),
                placeFirst = true,
            ),
        )
    }

    /** [value] when it matches the allowed pattern, else [fallback]. */
    fun safe(value: String, fallback: String): String =
        if (value.matches(Regex("[0-9][0-9A-Za-z:.]*"))) value else fallback
}

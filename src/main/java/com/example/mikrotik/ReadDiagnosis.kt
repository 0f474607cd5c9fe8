package com.example.mikrotik

import java.util.Locale

/**
 * Diagnostic non destructif d'un routeur MikroTik dont les lectures échouent.
 *
 * On corrèle la sonde TCP, le type d'échec de lecture et, si disponibles, les
 * mesures SSH, pour expliquer POURQUOI ça échoue au lieu de redémarrer le routeur.
 *
 * Verdict possible :
 *   - cpu      : routeur écrasé (processeur ≥ 90 %) → attendre ou redémarrer
 *   - memory   : mémoire libre critique → conseiller le redémarrage
 *   - api      : machine saine mais service API coincé → relance du service api
 *   - refused  : port bloqué (pare-feu/NAT) → guide, rien à faire sur le MT
 *   - network  : silence ou injoignable → guide
 *   - unknown  : indéterminé (pas de SSH) → conseil Winbox + relance du service API
 */
object ReadDiagnosis {

    /** TCP pur, sans lire une ligne : sépare REFUSED / TIMEOUT / OPEN / UNREACHABLE. */
    enum class Tcp { OPEN, REFUSED, TIMEOUT, UNREACHABLE }

    data class SshHealth(
        val cpu: Int?,          // % charge processeur
        val freeMem: Long?,     // octets
        val totalMem: Long?,
        val version: String,
        val board: String,
    )

    data class Verdict(
        val kind: String,
        val title: String,      // 1 ligne pour l'utilisateur
        val advice: String,     // conseil actionnable
        val lines: List<String> // toutes les mesures, pour le "détail"
    ) {
        /**
         * Only the cpu and memory verdicts count as an overloaded router.
         */
        val overloaded get() = kind == "cpu" || kind == "memory"
        /**
         * The first line joins title and advice. The measurement lines follow, one per line.
         */
        val text get() = (listOf("$title $advice") + lines).joinToString("\n")
    }

    /** Classe l'échec de lecture en parcourant la chaîne des causes. */
    fun kindOf(e: Throwable?): String {
        var cur: Throwable? = e
        while (cur != null) {
            // The first recognised cause in the chain wins. ConnectException is a subclass of
            // SocketException, so its branch must stay above the "cut" branch, or every refusal
            // would read as a cut.
            when (cur) {
                is java.net.SocketTimeoutException -> return "timeout"
                is java.net.ConnectException -> {
                    // Seul un refus explicite compte comme « refused » ; toute autre
                    // ConnectException (No route / Host is down) reste « other ».
                    return if ((cur.message ?: "").contains("refused", true)) "refused" else "other"
                }
                is java.io.EOFException, is java.net.SocketException -> return "cut"
                else -> cur = cur.cause
            }
        }
        return "other"
    }

    /** Sonde TCP courte, sans lire la moindre donnée. */
    fun probeTcp(host: String, port: Int, timeoutMs: Int = 3000): Tcp = try {
        // Connects within timeoutMs and closes immediately. The probe reads no data, so a stuck
        // API service still shows as OPEN.
        java.net.Socket().use { it.connect(java.net.InetSocketAddress(host, port), timeoutMs) }
        Tcp.OPEN
    } catch (e: java.net.ConnectException) {
        // Refus explicite (ECONNREFUSED) = rien n'écoute sur ce port ou un pare-feu le rejette.
        // Tout autre ConnectException (No route to host, Network is unreachable, Host is down)
        // = l'adresse ne mène nulle part.
        if ((e.message ?: "").contains("refused", true) || (e.message ?: "").contains("ECONNREFUSED")) Tcp.REFUSED else Tcp.UNREACHABLE
    } catch (e: java.net.SocketTimeoutException) {
        Tcp.TIMEOUT
    } catch (e: Exception) {
        // Any other failure, such as an unresolvable host name, is reported as UNREACHABLE.
        Tcp.UNREACHABLE
    }

    // ── Parsing de /system resource print (sortie "k: v") ──────────────────
    fun bytes(v: String?): Long? {
        val m = Regex("^([0-9.]+)\\s*([KMG]i?B)?$").find(v?.trim().orEmpty()) ?: return null
        val n = m.groupValues[1].toDoubleOrNull() ?: return null
        val mult = when (m.groupValues[2].uppercase()) {
            "KB", "KIB" -> 1024.0
            "MB", "MIB" -> 1024.0 * 1024
            "GB", "GIB" -> 1024.0 * 1024 * 1024
            else -> 1.0
        }
        // The value is truncated toward zero. "12.5MiB" gives 13107200, and "KB" is treated like
        // "KiB" as 1024. A number with no unit is taken as bytes, and anything else returns null.
        return (n * mult).toLong()
    }

    fun parseResource(text: String): SshHealth {
        // Terminal escape sequences are stripped before parsing. A repeated key keeps its last
        // value in toMap.
        val map = text.replace(Regex("\u001B\\[[0-9;?]*[A-Za-z]"), "").lines()
            .mapNotNull { Regex("^\\s*([a-z-]+):\\s*(.*?)\\s*$").find(it)?.let { m -> m.groupValues[1] to m.groupValues[2] } }
            .toMap()
        return SshHealth(
            cpu = map["cpu-load"]?.removeSuffix("%")?.trim()?.toIntOrNull(),
            freeMem = bytes(map["free-memory"]),
            totalMem = bytes(map["total-memory"]),
            version = map["version"].orEmpty(),
            board = map["board-name"].orEmpty() )
    }

    /** Mesures SSH (un seul aller-retour). Si version et CPU manquent tous les deux,
     *  la réponse n'a pas pu être lue : c'est un échec, pas une mesure valide, et on
     *  NE DOIT PAS trancher « le routeur n'est pas surchargé » à partir de ce rien. */
    fun sshHealth(host: String, user: String, pass: String, port: Int = 22): Result<SshHealth> =
        runCatching {
            val q = "/system resource print proplist=cpu-load,free-memory,total-memory,version,board-name"
            val out = SshRescue.run(host, user, pass, q, port).getOrThrow()
            val h = parseResource(out)
            // A response with neither a CPU value nor a version is treated as a failure, so
            // explain falls through to "unknown" instead of "api".
            if (h.cpu == null && h.version.isBlank())
                error("réponse SSH illisible : ${out.take(120)}")
            h
        }

    // ── Conso CPU par processus : /tool profile duration=5s ────────────────
    fun parseProfile(text: String): List<Pair<String, Double>> {
        // The same escape stripping as in parseResource, so that coloured lines still match the
        // regex below.
        val clean = text.replace(Regex("\u001B\\[[0-9;?]*[A-Za-z]"), "")
        // Nom + colonne intermédiaire OPTIONNELLE + % CPU ; un nom répété garde sa dernière valeur
        val byName = LinkedHashMap<String, Double>()
        for (raw in clean.lines()) {
            // The middle column is optional. Both "ethernet 12.5%" and "ethernet cpu0 12.5%"
            // match, with name "ethernet" and 12.5.
            val m = Regex("^\\s*([a-z][\\w-]*)\\s+(?:\\S+\\s+)?([0-9.]+)%\\s*$").find(raw) ?: continue
            val name = m.groupValues[1]
            val pct = m.groupValues[2].toDoubleOrNull() ?: continue
            if (name != "total" && name != "idle") byName[name] = pct
        }
        // Only processes above 5 % are kept, highest first. The total and idle lines are never
        // reported.
        return byName.entries.filter { it.value > 5.0 }.sortedByDescending { it.value }.map { it.key to it.value }
    }

    fun cpuConsumers(host: String, user: String, pass: String, port: Int = 22): Result<List<Pair<String, Double>>> =
        runCatching { parseProfile(SshRescue.run(host, user, pass, "/tool profile duration=5s", port).getOrThrow()) }

    // ── Surveillance active : planificateurs "Monitor Profile" ─────────────
    data class Monitors(val count: Int, val fastestSeconds: Long?)

    /** Compte les planificateurs "Monitor Profile" et retient le plus court intervalle. */
    fun parseMonitors(text: String): Monitors {
        val profiles = text.lines().filter { it.contains("Monitor Profile") }
        val seconds = profiles.mapNotNull {
            // Lines whose interval is missing or converts to null are dropped from the minimum.
            // They are still counted in count.
            Regex("interval=(\\S+)").find(it)?.groupValues?.get(1)?.let(RouterOsTime::seconds)
        }
        /**
         * fastestSeconds is null when no interval could be read, including when there are no
         * matching lines at all.
         */
        return Monitors(profiles.size, seconds.minOrNull())
    }

    /** Liste les planificateurs dont le commentaire contient « Monitor Profile ». */
    fun monitors(host: String, user: String, pass: String, port: Int = 22): Result<Monitors> =
        runCatching {
            parseMonitors(SshRescue.run(
                host,
                user,
                pass,
                "/system scheduler print terse where comment~\"Monitor Profile\"",
                port
            ).getOrThrow())
        }

    fun versionAtLeast(v: String, major: Int, minor: Int): Boolean {
        val m = Regex("^(\\d+)\\.(\\d+)").find(v.trim()) ?: return false
        val maj = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // Only major.minor are compared. "7.18.2" against (7, 18) is true and "7.9" is false. A
        // version that does not start with digits, including an empty string, gives false.
        return maj > major || maj == major && min >= minor
    }

    /**
     * Locale.ROOT forces a dot as the decimal separator. For example, 3145728 bytes gives "3.0
     * Mo".
     */
    private fun mib(b: Long) = "%.1f Mo".format(Locale.ROOT, b / (1024.0 * 1024))

    // ── Verdict : corrèle Tcp + échec de lecture + mesures SSH ─────────────
    fun explain(port: Int, failure: String, tcp: Tcp, health: Result<SshHealth>?): Verdict {
        val lines = mutableListOf<String>()
        lines += "Port $port : " + when (tcp) {
            Tcp.OPEN -> "ouvert"; Tcp.REFUSED -> "connexion refusée"
            Tcp.TIMEOUT -> "aucune réponse (délai)"; Tcp.UNREACHABLE -> "injoignable" }
        lines += "Échec de lecture : " + when (failure) {
            "timeout" -> "délai de lecture dépassé (routeur lent, surchargé ou service API bloqué)"
            "cut" -> "connexion coupée par le routeur"
            "refused" -> "connexion refusée (pare-feu ou redirection de port)"
            else -> "erreur" }
        // A null health means SSH was not attempted, while a failed Result means it was attempted
        // and failed. The two produce different detail lines.
        val hr = health?.getOrNull()
        if (health == null) {
            lines += "SSH : non tenté"
        } else if (hr == null) {
            lines += "SSH (22) : ${health.exceptionOrNull()?.message?.take(100) ?: "indisponible"}" +
                " — charge du routeur non vérifiable"
        } else {
            lines += "SSH : RouterOS ${hr.version.ifBlank { "?" }}" +
                (hr.board.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "") +
                " · processeur ${hr.cpu ?: "?"} % · mémoire libre " +
                (if (hr.freeMem != null && hr.totalMem != null) "${mib(hr.freeMem)} / ${mib(hr.totalMem)}" else "?")
        }
        if (hr != null && versionAtLeast(hr.version, 7, 18)) {
            lines += "RouterOS 7.18 ou plus récent : réponses « !empty » prises en charge par l'application (vérifié au laboratoire)."
        }

        // 1) Port fermé → pas une panne du service, c'est le réseau/pare-feu
        if (tcp == Tcp.REFUSED || failure == "refused") return Verdict(
            "refused", "Le port $port est bloqué par la passerelle ou le pare-feu.",
            "Vérifiez la redirection de port (NAT) de la passerelle vers le MikroTik, " +
                "IP > Firewall, et que le service « api » est activé (IP > Services).", lines)
        if (tcp == Tcp.TIMEOUT || tcp == Tcp.UNREACHABLE) return Verdict(
            "network", "Le port $port ne répond pas.",
            "Routeur éteint, mauvaise adresse ou passerelle qui ne transmet pas ce port. " +
                "Vérifiez l'adresse ou utilisez le VPN.", lines)

        // 2) Port ouvert mais lecture qui échoue → charge revue par SSH
        val cpu = hr?.cpu
        // This is reached only when the port answered OPEN. The CPU and memory checks run only if
        // SSH returned numbers.
        if (cpu != null && cpu >= 90) return Verdict(
            "cpu", "Routeur surchargé (processeur à $cpu %) : attendez ou redémarrez.",
            "Tant que le processeur reste au maximum, le routeur ne répond plus aux lectures. " +
                "Winbox > Tools > Profile montre quel programme le sature.", lines)
        val free = hr?.freeMem; val total = hr?.totalMem
        // Memory counts as critical when free memory is under a tenth of total or under 4 MiB. For
        // example, 20 MiB free out of 256 MiB gives 200 < 256, so the verdict is memory. The total
        // > 0 guard keeps a zero total from matching.
        if (free != null && total != null && total > 0 && (free * 10 < total || free < 4L * 1024 * 1024)) {
            return Verdict(
                "memory", "Mémoire du routeur presque pleine (${mib(free)} libres) : redémarrez le routeur.",
                "Une mémoire saturée bloque les réponses de l'API. Vérifiez aussi le nombre " +
                    "de scripts et de tickets.", lines)
        }
        // Machine saine d'après SSH : c'est le service API qui est figé.
        if (hr != null) return Verdict(
            "api", "Le routeur n'est pas surchargé (processeur ${hr.cpu ?: "?"} %) : " +
                "son service API est bloqué.",
            "Correction : relancer le service API (IP > Services > api : Disable puis Enable). " +
                "L'application le fait par SSH quand elle en a le droit.", lines)
        // This runs when SSH was not attempted or failed. A failed SSH is never taken as proof
        // that the router is healthy.
        return Verdict(
            "unknown", "Le routeur accepte la connexion mais ne répond pas aux lectures.",
            "Cause non vérifiable sans SSH : vérifiez dans Winbox > System > Resources la " +
                "charge du processeur, puis relancez IP > Services > api.", lines)
    }
}

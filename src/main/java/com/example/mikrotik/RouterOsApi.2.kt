package com.example.mikrotik

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

class RouterOsApi(
    private val host: String,
    private val user: String,
    private val pass: String,
    private var port: Int = 8728,
    private var useSsl: Boolean = false,
    private val timeoutMillis: Int = 30000,
    internal val readOnly: Boolean = false,
    private val loginReadTimeoutMs: Int = 15000,
    /** Quand faux, désactive toute la chaîne de secours (rescueChain). */
    private val rescue: Boolean = true
) : RouterAcknowledgedBatchTransport {
    internal enum class Transport { BINARY, REST }
    internal var transport: Transport = Transport.BINARY
    internal var socket: Socket? = null

    private val cleanedHost: String = host
        .removePrefix("http://").removePrefix("https://")
        .removePrefix("[")
        .substringBefore("/").substringBefore("]")
        .trim()
        .trimStart('=')
        .trim()

    /**
     * Chaîne de secours après l'échec de la connexion d'origine : explique les refus d'authentification,
     * sonde le routeur (ports, API anonyme, charge par SSH), essaie l'API-SSL 8729, le service Web
     * (API REST, port 80) puis un secours SSH, et rend sinon un message d'erreur détaillé
     * avec la liste des essais faits.
     */
    private fun rescueChain(first: Exception): Result<Map<String, String>> {
        // The chain reassigns this.port and this.useSsl for each attempt, so these locals keep the
        // original settings, and every restore, log line and retry below uses them.
        val port = this.port
        val useSsl = this.useSsl
        ConnectionLog.add(cleanedHost, this.port, if (this.useSsl) "API-SSL" else "API", stageOf(first), false, rawOf(first))

        val message = first.message ?: ""
        // « not allowed (9) » : le compte n'a pas le droit « api » ; aucun autre port n'y changerait rien.
        if (message.contains("not allowed", ignoreCase = true)) {
            return Result.failure(Exception(
                "Le routeur refuse ce compte pour l'API (« not allowed (9) ») : le groupe de « $user » " +
                    "n'a pas le droit « api ». Winbox > System > Users > Groups : cochez « api » (et " +
                    "« read », « write », « test »), ou utilisez un compte du groupe « full »."
            ))
        }
        if (message.contains("invalid user name or password", ignoreCase = true) ||
            message.contains("cannot log in", ignoreCase = true)
        ) {
            return Result.failure(Exception(
                "Le routeur répond : nom d'utilisateur ou mot de passe incorrect pour « $user » " +
                    "(message du routeur : ${message.substringAfter(": ").take(80)})."
            ))
        }
        // With rescue turned off, or when the port is already a web port (80, 8080, 443), the
        // original failure is returned unchanged and no other port is tried.
        if (!rescue || setOf(80, 8080, 443).contains(this.port)) return Result.failure(first)
        // Failures at the IDENTITY stage skip the cascade and are returned as they are.
        if (first is RouterConnectionFailure && first.stage == RouterConnectionStage.IDENTITY) {
            return Result.failure(first)
        }
        // A connection that was already on SSL is never rerouted.
        if (this.useSsl) return Result.failure(first)

        // Authentification commencée mais aucune réponse avant le délai de lecture.
        val isAuthReadTimeout = (first is RouterConnectionFailure &&
            first.stage == RouterConnectionStage.LOGIN &&
            first.cause is SocketTimeoutException)
        val isConnectFailure = first is RouterConnectionFailure &&
            first.stage == RouterConnectionStage.TCP
        // Connexion acceptée puis coupée pendant l'authentification.
        val isDroppedAfterConnect = first is RouterConnectionFailure &&
            first.stage == RouterConnectionStage.LOGIN && !isAuthReadTimeout
        val isTlsFailure = first is RouterConnectionFailure &&
            first.stage == RouterConnectionStage.TLS

        // Journal de la cascade : une ligne par essai, au vrai motif.
        val tried = mutableListOf("API $port${if (useSsl) " (SSL)" else ""} : ${stageOf(first)}")

        // Adresses du tunnel VPN : le routeur n'est pas joignable à travers le tunnel.
        if (isConnectFailure && Regex("^10\\.7[68]\\.").containsMatchIn(cleanedHost)) {
            ConnectionLog.add(cleanedHost, port, "VPN", "tunnel", false, rawOf(first))
            return Result.failure(Exception(
                "Le routeur $cleanedHost ne répond pas à travers le VPN. Vérifiez dans l'onglet VPN que le " +
                    "tunnel est « établi » (poignée de main du téléphone ET du routeur), puis réessayez. " +
                    "Si le routeur est hors ligne, vérifiez qu'il est allumé et relié à Internet."
            ))
        }

        // Délai dépassé en TCP : on vérifie si au moins un autre port connu du routeur répond.
        if (isConnectFailure && first.cause is SocketTimeoutException) {
            // Each port gets up to 3 s, so the worst case is about 9 s. The any() call stops at
            // the first port that accepts.
            val anyOpen = listOf(8291, 22, 80).any { p ->
                runCatching { Socket().use { it.connect(InetSocketAddress(cleanedHost, p), 3000) } }.isSuccess
            }
            if (!anyOpen) {
                ConnectionLog.add(cleanedHost, port, "TCP", "routeur injoignable", false,
                    "aucun port (8728, 8291, 22, 80) ne répond")
                return Result.failure(Exception(
                    "Le routeur $cleanedHost ne répond sur aucun port (8728, 8291, 22, 80) : adresse " +
                        "incorrecte, routeur éteint, ou ce téléphone n'est pas sur le même réseau. Vérifiez " +
                        "l'adresse (souvent la « Passerelle » du Wi-Fi) ou utilisez le VPN."
                ))
            }
        }

        if (isAuthReadTimeout && hotspotIntercepts()) {
            ConnectionLog.add(cleanedHost, port, "API", "interception", false,
                "des ports inutilisés acceptent la connexion")
            return Result.failure(Exception(
                "Les connexions de ce téléphone vers le routeur sont interceptées : même des ports que " +
                    "personne n'utilise « répondent », mais l'API ne répond jamais. Causes possibles : ce " +
                    "téléphone est sur le Wi-Fi du hotspot sans y être connecté, un proxy, ou une redirection " +
                    "(NAT) du port. Solutions : Winbox > IP > Hotspot > IP Bindings > + (adresse MAC de ce " +
                    "téléphone, Type « bypassed »), ou connectez ce téléphone au hotspot avec un ticket, ou " +
                    "vérifiez Winbox > IP > Firewall > NAT (aucune règle ne doit rediriger le port 8728)."
            ))
        }

        // Sonde anonyme : mesure le temps de réponse de l'API à une demande vide.
        if (isAuthReadTimeout) {
            val aliveMs = apiAliveProbe(port)
            ConnectionLog.add(cleanedHost, port, "API", "sonde anonyme", aliveMs != null,
                if (aliveMs != null) "réponse en $aliveMs ms" else "aucune réponse en 8 s")
            // An empty request answered in under 1500 ms means the service is alive, so the failed
            // login points to the account, not to load.
            if (aliveMs != null && aliveMs < 1500L) {
                return Result.failure(Exception(
                    "Le service API du routeur répond ($aliveMs ms) mais ne termine pas l'authentification " +
                        "de « $user ». Vérifiez dans Winbox > System > Users que ce compte a le droit « api » " +
                        "et que « Allowed Address » est vide ou contient l'adresse de ce téléphone."
                ))
            }
            if (aliveMs != null) {
                ConnectionLog.add(cleanedHost, port, "API", "lenteur", false,
                    "une demande vide met $aliveMs ms et l'authentification plus de " +
                        "${loginReadTimeoutMs / 1000} s : routeur saturé")
            }
            // A reply at 1500 ms or slower counts as saturation and ends the chain. Without SSH on
            // port 22, the CPU is reported as -1 and the board and version are empty.
            if (aliveMs != null) {
                val health = if (ReadDiagnosis.probeTcp(cleanedHost, 22, 3000) == ReadDiagnosis.Tcp.OPEN) {
                    ReadDiagnosis.sshHealth(cleanedHost, user, pass).getOrNull()
                } else {
                    null
                }
                val cpuSuffix = health?.cpu?.let { " (processeur à $it %)" } ?: ""
                return Result.failure(RouterSaturated(
                    health?.cpu ?: -1,
                    health?.board ?: "",
                    health?.version ?: "",
                    "Le MikroTik $cleanedHost est trop chargé : une simple demande met ${aliveMs / 1000.0} s " +
                        "et l'authentification n'aboutit pas en ${loginReadTimeoutMs / 1000} s$cpuSuffix. " +
                        "Aucun autre essai n'est fait pour ne pas l'aggraver."
                ))
            }
        }

        // Charge du routeur lue par SSH quand l'API accepte la connexion sans aboutir.
        if ((isAuthReadTimeout || isDroppedAfterConnect) &&
            ReadDiagnosis.probeTcp(cleanedHost, 22, 3000) == ReadDiagnosis.Tcp.OPEN
        ) {
            val health = ReadDiagnosis.sshHealth(cleanedHost, user, pass).getOrNull()
            ConnectionLog.add(cleanedHost, 22, "SSH", "charge du routeur", health != null,
                health?.let {
                    "processeur ${it.cpu ?: "?"} % · mémoire libre ${(it.freeMem ?: 0L) / 1048576L} Mo · " +
                        "${it.board} ${it.version}"
                } ?: "illisible")
            // Only a read timeout with SSH also unreadable means both services are stuck. A
            // dropped connection with unreadable SSH carries on down the chain.
            if (isAuthReadTimeout && health == null) {
                return Result.failure(RouterSaturated(-1, "", "",
                    "Le MikroTik $cleanedHost accepte les connexions mais ne répond plus à aucun service " +
                        "(API, même une demande vide, et SSH). Il est bloqué ou saturé au maximum. " +
                        "Redémarrez-le (débranchez 10 secondes), puis reconnectez : l'application lira alors " +
                        "ce qui occupe son processeur et ralentira ses contrôles d'expiration. Aucun autre " +
                        "essai n'est fait pour ne pas l'aggraver."
                ))
            }
            val cpu = health?.cpu
            // 90 % CPU is the threshold for giving up without further attempts. Below it, the
            // cascade continues.
            if (health != null && cpu != null && cpu >= 90) {
                val boardSuffix = health.board.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                return Result.failure(RouterSaturated(cpu, health.board, health.version,
                    "Le MikroTik $cleanedHost est saturé : processeur à $cpu %$boardSuffix. Il ne répond " +
                        "plus à l'application. Aucun autre essai n'est fait pour ne pas l'aggraver."
                ))
            }
        }

        // 1) API-SSL sur le port standard 8729 quand l'API 8728 a échoué.
        if ((isAuthReadTimeout || isConnectFailure || isDroppedAfterConnect) && !useSsl && port == 8728) {
            rescueChainAttempt(tried, 8729, true, "API-SSL")?.let { return Result.success(it) }
        }

        // 2) Service Web (API REST de RouterOS 7, port 80).
        this.port = 80; this.useSsl = false
        val r = runCatching { testRestApi() }
        if (r.isSuccess) { transport = Transport.REST
            ConnectionLog.add(cleanedHost, 80, "REST", "connecté", true, "RouterOS 7 par le service Web")
            // switchPort and switchSsl tell the caller which settings actually connected.
            return Result.success(r.getOrThrow() + mapOf("switchPort" to "80", "switchSsl" to "false")) }
        val msg = r.exceptionOrNull()?.message ?: ""
        tried.add("Web (REST) 80 : ${msg.take(90)}")
        ConnectionLog.add(cleanedHost, 80, "REST", "service Web", false, msg)
        this.port = port; this.useSsl = useSsl
        // A 401 from the web service confirms the credentials are wrong, so SSH and further
        // retries are skipped.
        if (msg.contains("HTTP 401")) {
            return Result.failure(Exception("Le routeur refuse ce nom d'utilisateur ou ce mot de passe " +
                "(réponse confirmée par son service Web)."))
        }

        // 3) Secours SSH : peut réparer le service API, puis on retente le port d'origine.
        if (isAuthReadTimeout || isConnectFailure || isDroppedAfterConnect) {
            // Changes on the router are made only when the connection is not readOnly, and the
            // deep scan runs only after an authentication read timeout.
            val rr = SshRescue.rescue(cleanedHost, user, pass, mutate = !readOnly, deepScan = isAuthReadTimeout)
            rr.lines.forEach { line -> ConnectionLog.add(cleanedHost, 22, "SSH", "secours", rr.reached, line) }
            tried.add(rr.lines.lastOrNull() ?: "SSH 22 : injoignable")
            if (rr.repaired) {
                // A fixed 2500 ms pause comes before retrying the original port after a repair.
                Thread.sleep(2500L)
                rescueChainAttempt(tried, port, useSsl, if (useSsl) "API-SSL" else "API")?.let {
                    // The original port and SSL flag worked, so the switch keys are dropped and
                    // the SSH repair is flagged instead.
                    return Result.success(it - "switchPort" - "switchSsl" + mapOf("sshRepaired" to "true"))
                }
            }
        }

        // A failed rescueChainAttempt leaves port and useSsl on its own values, so the originals
        // are put back before the final error is returned.
        this.port = port; this.useSsl = useSsl
        val explanation = when {
            isAuthReadTimeout ->
                "Le service API du routeur est bloqué : la connexion est acceptée mais il ne répond à aucune " +
                    "demande, même anonyme. "
            // A refused connection is separated from other TCP failures because it points to a
            // gateway or firewall rule rather than a disabled service.
            isConnectFailure && ReadDiagnosis.kindOf(first) == "refused" ->
                "Le port $port est bloqué par la passerelle ou le pare-feu (connexion refusée). Vérifiez la " +
                    "redirection de port (NAT) vers le MikroTik et que le service « api » est activé. "
            isConnectFailure ->
                "Le routeur n'accepte pas de connexion sur le port $port (service API désactivé, " +
                    "port différent ou pare-feu). "
            isDroppedAfterConnect ->
                "Le routeur accepte la connexion sur le port $port puis la coupe aussitôt (service API " +
                    "désactivé derrière une redirection de port, ou limité par « Available From »). "
            isTlsFailure ->
                "La négociation sécurisée (TLS) a échoué : ${rawOf(first).take(160)}. "
            else ->
                "Connexion impossible : ${rawOf(first).take(160)}. "
        }
        return Result.failure(Exception(
            explanation + "Essais faits : ${tried.joinToString(" ; ")}. Correction dans Winbox : IP > Services > " +
                "« api » (port 8728) : Disable puis Enable ; « Available From » vide ; IP > Firewall : " +
                "autoriser le port 8728 depuis ce téléphone."
        ))
    }

    /** Une tentative de la chaîne de secours : authentifie sur ce port ; en cas d'échec, note l'essai dans [tried]. */
    private fun rescueChainAttempt(tried: MutableList<String>, p: Int, ssl: Boolean, kind: String): Map<String, String>? {
        // This changes the instance's port and useSsl, and does not restore them. Restoring is the
        // caller's job.
        this.port = p; this.useSsl = ssl
        return try {
            val r = performBinaryLoginAndGetIdentity(); transport = Transport.BINARY
            ConnectionLog.add(cleanedHost, p, kind, "connecté", true, "par la chaîne de secours")
            r + mapOf("switchPort" to p.toString(), "switchSsl" to ssl.toString())
        } catch (e: Exception) { closeInternal()
            tried.add("$kind $p : ${stageOf(e)} (${rawOf(e).take(90)})")
            ConnectionLog.add(cleanedHost, p, kind, stageOf(e), false, rawOf(e)); null
        }
    }

}

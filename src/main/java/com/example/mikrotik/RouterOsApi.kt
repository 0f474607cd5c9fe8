/*
 * Connects to a RouterOS router and runs commands over either its binary API socket (plain or TLS)
 * or its REST web API through OkHttp; connectAndTest picks the transport from the port and records
 * it in transport. All socket work is serialized by socketMutex, and each command path first calls
 * closeIfIdle and isSocketLive, then logs in again through performBinaryLoginAndGetIdentity if
 * needed, before writing tagged sentences with writeSentence and matching tagged replies from
 * readSentence. A failed first binary connection goes through rescueChain, which probes ports, SSH
 * and other ports and builds a detailed error. Batch reads, startup reads and hotspot user
 * creation write many tagged commands before one flush and pair the replies by their .tag word.
 * The companion object builds router console lines and scripts from a password or an IPv4 address.
 */
package com.example.mikrotik

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.NANOSECONDS
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client RouterOS : API binaire ou, selon le port choisi, API REST Web.
 */
class RouterOsApi(
    private val host: String,
    private val user: String,
    private val pass: String,
    port: Int = BINARY_PORT,
    useSsl: Boolean = false,
    private val rejectLanHosts: Boolean = false,
    val accessGuard: () -> Unit = {},
    val readOnly: Boolean = false,
    private val allowRestFallback: Boolean = false,
    private val loginReadTimeoutMs: Int = 45000,
    /** Quand faux, désactive toute la chaîne de secours (rescueChain). */
    private val rescue: Boolean = true,
    private val timeoutMillis: Int = 30000,
    private val onTransportUnsecured: () -> Unit = {},
    private val resolver: ((String) -> List<InetAddress>)? = null,
    private val directInterfaces: InterfaceCache? = null
) : RouterAcknowledgedBatchTransport {
    // Counter behind every ".tag=k<n>" word; it is pre-incremented before each use, so a new
    // instance first sends k1, and it is never reset on reconnect, which keeps tags unique across
    // sessions of one object.
    private var commandSequence = 0L
    // Current connection. It is replaced during the TLS fallbacks and set to null by
    // closeInternal; isSocketLive reads it to decide whether a new login is needed.
    private var socket: Socket? = null
    // Buffered reader of the active socket or of the anonymous TLS stream; readSentence throws
    // EOFException when it is null.
    private var inputStream: InputStream? = null
    // Readable from outside but assigned only here; null means no connected session, and
    // writeSentence then throws EOFException.
    var outputStream: OutputStream? = null
        private set
    // Closed and cleared by close().
    private var reader: RouterOsApi? = null

    // Instant (System.nanoTime) de la dernière lecture/écriture socket :
    // sert à décider si la session a dépassé le seuil d'inactivité.
    @Volatile var lastIoNanos: Long = 0L
        private set

    // Set to "plain" after a login accepted in one step and to "challenge" when the MD5 challenge
    // path runs; null until the first binary login.
    @Volatile var lastLoginMethod: String? = null
    // Fingerprint returned by TlsPins for the certificate accepted through the pinned factory; set
    // to null when the anonymous fallback is used, and tlsAnonymous is then true.
    @Volatile var tlsPinned: String? = null
    @Volatile var tlsAnonymous: Boolean = false
    // Login round-trip in ms for the binary API, or half of the two REST calls of testRestApi;
    // adaptiveTimeout stretches command timeouts from it.
    @Volatile var loginLatencyMs: Long = 0L
        private set
    // Called with each stage at the start of connectionStep; any exception it throws is swallowed
    // by runCatching.
    @Volatile
    var stageListener: ((RouterConnectionStage) -> Unit)? = null

    // Mutable because rescueChain and rescueChainAttempt switch port and useSsl while trying other
    // services, and keep the new values when one succeeds.
    var port: Int = port
        private set
    var useSsl: Boolean = useSsl
        private set
    val cleanedHost = normalizeRouterHostInput(host)

    // Idle threshold for closeIfIdle, 3 minutes by default; callers may change it.
    var idleReconnectMs: Long = 180_000L

    // Base REST client, built only on first REST use; executeRestCommand derives per-call copies
    // with other timeouts. Retries on connection failure are off so OkHttp does not resend a
    // request on its own.
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }
    // Null until a connection succeeds and again after close(); BINARY or REST is set by whichever
    // path authenticated and decides how every later command is sent.
    var transport: Transport? = null
        private set
    val usesRest: Boolean get() = transport == Transport.REST

    // Sérialise l'accès à la connexion.
    val socketMutex = Mutex()

    /** Nom -> identifiant confirmé par le routeur. */
    private val createdIds = ConcurrentHashMap<String, String>()
    // Returns the router-confirmed ID for a user name from the latest addHotspotUsers call; the
    // map is cleared when each call starts, so names from earlier calls are not found.
    override fun acknowledgedId(name: String): String? = createdIds[name]

    /** Adresse IPv4 locale de la prise, ou null si elle n'est pas connue. */
    fun localAddress(): String? {
        // Null when there is no socket or the socket has no local address.
        val address = socket?.localAddress?.hostAddress ?: return null
        return if (Regex("\\d+\\.\\d+\\.\\d+\\.\\d+").matches(address)) address else null
    }

    // Returns the same instance, so reads and writes share one connection; the lock taken is the
    // object monitor, not socketMutex.
    @Synchronized
    fun readConnection(): RouterOsApi = this

    /**
     * Se connecte, choisit le transport (REST Web sur 80/8080 en clair ou 443 en TLS,
     * binaire sinon), s'authentifie et renvoie l'identité du routeur.
     */
    suspend fun connectAndTest(): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        // The whole connection attempt, including any rescue, holds socketMutex so no command can
        // interleave with a half-built session.
        socketMutex.withLock {
            if (cleanedHost.isBlank()) {
                return@withLock Result.failure(IllegalArgumentException("Veuillez saisir l'adresse IP ou Cloud DNS du routeur."))
            }
            if (rejectLanHosts && isLanHost(cleanedHost)) {
                return@withLock Result.failure(
                    IllegalStateException("Adresse locale/VPN détectée ($cleanedHost). " +
                        "Désactivez l’option de rejet des adresses locales pour cette connexion " +
                        "de confiance. Un DNS Cloud seul ne crée pas de tunnel.")
                )
            }
            // Since && binds tighter than ||, REST is chosen for plain 80/8080 or TLS 443; any
            // other pair, such as plain 8728 or TLS 8729, goes to the binary API.
            val r: Result<Map<String, String>> = if (!useSsl && port in setOf(80, 8080) || useSsl && port == 443) {
                try {
                    // testRestApi both checks the version and reads the identity; a failure here
                    // is reported directly and never reaches rescueChain.
                    val identity = testRestApi()
                    transport = Transport.REST
                    return@withLock Result.success(identity)
                } catch (e: Exception) {
                    // Maps the texts built by executeRestCommand ("RouterOS REST HTTP 401: ...")
                    // and by the version check of testRestApi (it contains "7.1") to messages for
                    // the user.
                    val m = e.message ?: ""
                    val clair = when {
                        m.contains("HTTP 401") -> "Connexion Web : nom d'utilisateur ou mot de passe refusé par le routeur."
                        m.contains("HTTP 403") -> "Connexion Web : ce compte n'a pas le droit « rest-api »."
                        m.contains("7.1") -> "Connexion Web : réservée à RouterOS 7. Pour RouterOS 6, choisissez « API · 8728 »."
                        else -> "Connexion Web impossible sur $cleanedHost:$port (service « www » désactivé ou injoignable). " + m.take(120)
                    }
                    return@withLock Result.failure(Exception(clair))
                }
            } else {
                try {
                    // On success the value of this branch is the identity map, and a success entry
                    // is logged.
                    val identity = performBinaryLoginAndGetIdentity()
                    transport = Transport.BINARY
                    ConnectionLog.add(cleanedHost, port, if (useSsl) "API-SSL" else "API",
                        "connecté", true, "identité " + identity["name"])
                    Result.success(identity)
                } catch (e: Exception) {
                    // Drops the failed socket before any fallback or rescue opens a new one.
                    closeInternal()
                    // The REST fallback keeps the same host and port; executeRestCommand maps 8728
                    // and 8729 to 80 and 443.
                    if (allowRestFallback) {
                        // Repli sur l'API REST Web, même hôte et même port.
                        runCatching { testRestApi() }.onSuccess {
                            transport = Transport.REST
                            ConnectionLog.add(cleanedHost, port, "REST", "connecté", true, "repli Web sur le même port")
                            return@withLock Result.success(it)
                        }
                    }
                    // The rescue result becomes this branch's value; on success it may have left
                    // port and useSsl changed.
                    rescueChain(e)
                }
            }
            // Only the binary branch reaches this line; the REST branch always leaves through
            // return@withLock.
            r
        }
    }

    /** Étape de la connexion où l'échec s'est produit, en clair. */
    private fun stageOf(e: Exception): String {
        // A RouterConnectionFailure carries its stage. Other exceptions, such as the plain
        // Exception thrown for a login !trap (connectionStep wraps only IOException), are labelled
        // by message: "not allowed" gives the policy label, anything else authentication.
        if (e is RouterConnectionFailure) return when (e.stage) {
            RouterConnectionStage.TCP -> "TCP (connexion réseau)"
            RouterConnectionStage.TLS -> "TLS (négociation sécurisée)"
            RouterConnectionStage.LOGIN -> "authentification"
            RouterConnectionStage.IDENTITY -> "lecture de l'identité"
        }
        val m = e.message ?: ""
        return if (m.contains("not allowed", ignoreCase = true)) "politique refusée" else "authentification"
    }

    /** La cause nue, telle que le réseau ou le routeur l'a prononcée. */
    private fun rawOf(e: Exception): String
        = buildString {
            // Builds "Class : message" with one level of cause, e.g. "RouterConnectionFailure :
            // ... ← SocketTimeoutException : Read timed out"; messages are cut to 220 and 160
            // characters.
            append(e::class.java.simpleName)
            e.message?.let { append(" : "); append(it.take(220)) }
            (e.cause as? Exception)?.let {
                append(" ← "); append(it::class.java.simpleName)
                it.message?.let { m -> append(" : "); append(m.take(160)) }
            }
        }

    /**
     * Chaîne de secours après l'échec de la connexion d'origine : explique les refus d'authentification,
     * sonde le routeur (ports, API anonyme, charge par SSH), essaie l'API-SSL 8729, le service Web
     * (API REST, port 80) puis un secours SSH, et rend sinon un message d'erreur détaillé
     * avec la liste des essais faits.
     */
    private fun rescueChain(first: Exception): Result<Map<String, String>> {
        // Copies taken before the chain reassigns this.port and this.useSsl, so the original pair
        // can be restored and used in messages.
        val port = this.port
        val useSsl = this.useSsl
        // The first log line records the original failure with its stage label.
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
        // substringAfter(": ") drops the prefix added in performBinaryLoginAndGetIdentity, so
        // "Échec de connexion MikroTik: invalid user name or password (6)" shows only the router's
        // words.
        if (message.contains("invalid user name or password", ignoreCase = true) ||
            message.contains("cannot log in", ignoreCase = true)
        ) {
            return Result.failure(Exception(
                "Le routeur répond : nom d'utilisateur ou mot de passe incorrect pour « $user » " +
                    "(message du routeur : ${message.substringAfter(": ").take(80)})."
            ))
        }
        // With rescue off, or when the original port is a web port, the first failure is returned
        // unchanged.
        if (!rescue || setOf(80, 8080, 443).contains(this.port)) return Result.failure(first)
        // A failure while reading the identity comes after a successful login, and it is returned
        // without any probing.
        if (first is RouterConnectionFailure && first.stage == RouterConnectionStage.IDENTITY) {
            return Result.failure(first)
        }
        // TLS connections return their first failure with no probing.
        if (this.useSsl) return Result.failure(first)

        // Authentification commencée mais aucune réponse avant le délai de lecture.
        val isAuthReadTimeout = (first is RouterConnectionFailure &&
            first.stage == RouterConnectionStage.LOGIN &&
            first.cause is SocketTimeoutException)
        // True when the TCP connect itself failed, whether refused or timed out.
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
            // Only for a TCP failure on a host starting with 10.76. or 10.78.; the chain stops
            // here with a VPN message.
            ConnectionLog.add(cleanedHost, port, "VPN", "tunnel", false, rawOf(first))
            return Result.failure(Exception(
                "Le routeur $cleanedHost ne répond pas à travers le VPN. Vérifiez dans l'onglet VPN que le " +
                    "tunnel est « établi » (poignée de main du téléphone ET du routeur), puis réessayez. " +
                    "Si le routeur est hors ligne, vérifiez qu'il est allumé et relié à Internet."
            ))
        }

        // Délai dépassé en TCP : on vérifie si au moins un autre port connu du routeur répond.
        if (isConnectFailure && first.cause is SocketTimeoutException) {
            // Tries 8291, 22 and 80 with 3 s each; any() stops at the first that connects, so this
            // adds up to about 9 s when none answer.
            val anyOpen = listOf(8291, 22, 80).any { p ->
                runCatching { Socket().use { it.connect(InetSocketAddress(cleanedHost, p), 3000) } }.isSuccess
            }
            // No port answering means the host is unreachable, and the chain stops without trying
            // anything else.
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

        // Only after a login read timeout: when both probe ports of hotspotIntercepts accept
        // connections, the failure is reported as interception.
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
            // An unauthenticated probe on the original port; null means no answer within 8 s.
            val aliveMs = apiAliveProbe(port)
            ConnectionLog.add(cleanedHost, port, "API", "sonde anonyme", aliveMs != null,
                if (aliveMs != null) "réponse en $aliveMs ms" else "aucune réponse en 8 s")
            // A fast answer, e.g. 300 ms, shows the service works but this account's login stalls,
            // so the message points at the account's rights and allowed address.
            if (aliveMs != null && aliveMs < 1500L) {
                return Result.failure(Exception(
                    "Le service API du routeur répond ($aliveMs ms) mais ne termine pas l'authentification " +
                        "de « $user ». Vérifiez dans Winbox > System > Users que ce compte a le droit « api » " +
                        "et que « Allowed Address » est vide ou contient l'adresse de ce téléphone."
                ))
            }
            // An answer slower than 1500 ms is logged as slowness before the saturation result
            // below.
            if (aliveMs != null) {
                ConnectionLog.add(cleanedHost, port, "API", "lenteur", false,
                    "une demande vide met $aliveMs ms et l'authentification plus de " +
                        "${loginReadTimeoutMs / 1000} s : routeur saturé")
            }
            // Any answer of 1500 ms or more ends the chain with RouterSaturated; SSH health is
            // read only if port 22 is open, and cpu -1 with empty board and version mean unknown.
            // For example 4200 ms is shown as "4.2 s".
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
            // Reached for a dropped login, or for a read timeout where the probe got no answer;
            // free memory is shown in MiB, e.g. 52428800 bytes gives 50.
            val health = ReadDiagnosis.sshHealth(cleanedHost, user, pass).getOrNull()
            ConnectionLog.add(cleanedHost, 22, "SSH", "charge du routeur", health != null,
                health?.let {
                    "processeur ${it.cpu ?: "?"} % · mémoire libre ${(it.freeMem ?: 0L) / 1048576L} Mo · " +
                        "${it.board} ${it.version}"
                } ?: "illisible")
            // Neither the API, even anonymously, nor SSH answered, so the router is reported as
            // blocked and the chain stops.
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
            // A readable CPU of 90 % or more, e.g. 95, ends the chain as saturated; below that the
            // chain continues.
            if (health != null && cpu != null && cpu >= 90) {
                val boardSuffix = health.board.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                return Result.failure(RouterSaturated(cpu, health.board, health.version,
                    "Le MikroTik $cleanedHost est saturé : processeur à $cpu %$boardSuffix. Il ne répond " +
                        "plus à l'application. Aucun autre essai n'est fait pour ne pas l'aggraver."
                ))
            }
        }

        // 1) API-SSL sur le port standard 8729 quand l'API 8728 a échoué.
        if ((isAuthReadTimeout || isConnectFailure || isDroppedAfterConnect) && !useSsl && port == BINARY_PORT) {
            // Tried only from plain 8728. A success returns the identity plus switchPort "8729"
            // and switchSsl "true" and leaves this.port and this.useSsl on 8729/TLS.
            rescueChainAttempt(tried, BINARY_TLS_PORT, true, "API-SSL")?.let { return Result.success(it) }
        }

        // 2) Service Web (API REST de RouterOS 7, port 80).
        this.port = 80; this.useSsl = false
        val r = runCatching { testRestApi() }
        if (r.isSuccess) { transport = Transport.REST
            ConnectionLog.add(cleanedHost, 80, "REST", "connecté", true, "RouterOS 7 par le service Web")
            // Adds switchPort "80" and switchSsl "false" to the identity map.
            return Result.success(r.getOrThrow() + mapOf("switchPort" to "80", "switchSsl" to "false")) }
        val msg = r.exceptionOrNull()?.message ?: ""
        tried.add("Web (REST) 80 : ${msg.take(90)}")
        ConnectionLog.add(cleanedHost, 80, "REST", "service Web", false, msg)
        // Restores the original port and TLS flag after the failed web attempt.
        this.port = port; this.useSsl = useSsl
        // A 401 from the web service confirms that the credentials are wrong, so SSH is not tried.
        if (msg.contains("HTTP 401")) {
            return Result.failure(Exception("Le routeur refuse ce nom d'utilisateur ou ce mot de passe " +
                "(réponse confirmée par son service Web)."))
        }

        // 3) Secours SSH : peut réparer le service API, puis on retente le port d'origine.
        if (isAuthReadTimeout || isConnectFailure || isDroppedAfterConnect) {
            // Changes on the router are made only when the connection is not readOnly, and a
            // running API service is restarted only after an authentication read timeout.
            val rr = SshRescue.rescue(cleanedHost, user, pass, repair = !readOnly, restart = isAuthReadTimeout)
            // Each SSH rescue line is logged with whether SSH was reached.
            rr.lines.forEach { line -> ConnectionLog.add(cleanedHost, 22, "SSH", "secours", rr.reached, line) }
            // The last SSH line, or a fixed "unreachable" text, becomes the attempt entry.
            tried.add(rr.lines.lastOrNull() ?: "SSH 22 : injoignable")
            if (rr.repaired) {
                // After a repair, waits 2.5 s before retrying the original port; a success drops
                // the switch keys, since the port did not change, and adds sshRepaired "true".
                Thread.sleep(2500L)
                rescueChainAttempt(tried, port, useSsl, if (useSsl) "API-SSL" else "API")?.let {
                    return Result.success(it - "switchPort" - "switchSsl" + mapOf("sshRepaired" to "true"))
                }
            }
        }

        // The original pair is restored again before the final message is built.
        this.port = port; this.useSsl = useSsl
        // The first matching case wins, e.g. a refused TCP connect on 8728 gives the blocked-port
        // text; rawOf supplies the raw cause for TLS and other failures.
        val explanation = when {
            isAuthReadTimeout ->
                "Le service API du routeur est bloqué : la connexion est acceptée mais il ne répond à aucune " +
                    "demande, même anonyme. "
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
        // The final failure joins the explanation, the list of attempts and a fixed correction
        // hint.
        return Result.failure(Exception(
            explanation + "Essais faits : ${tried.joinToString(" ; ")}. Correction dans Winbox : IP > Services > " +
                "« api » (port 8728) : Disable puis Enable ; « Available From » vide ; IP > Firewall : " +
                "autoriser le port 8728 depuis ce téléphone."
        ))
    }

    /** Une tentative de la chaîne de secours : authentifie sur ce port ; en cas d'échec, note l'essai dans [tried]. */
    private fun rescueChainAttempt(tried: MutableList<String>, p: Int, ssl: Boolean, kind: String): Map<String, String>? {
        // Sets port and TLS flag before logging in; they stay set on failure too, and rescueChain
        // restores them itself.
        this.port = p; this.useSsl = ssl
        return try {
            val r = performBinaryLoginAndGetIdentity(); transport = Transport.BINARY
            ConnectionLog.add(cleanedHost, p, kind, "connecté", true, "par la chaîne de secours")
            // On success the identity is returned with switchPort and switchSsl as strings, e.g.
            // "8729" and "true".
            r + mapOf("switchPort" to p.toString(), "switchSsl" to ssl.toString())
        } catch (e: Exception) { closeInternal()
            tried.add("$kind $p : ${stageOf(e)} (${rawOf(e).take(90)})")
            ConnectionLog.add(cleanedHost, p, kind, stageOf(e), false, rawOf(e)); null
        }
    }

    // Opens its own socket, sends a one-word "/login" sentence without credentials, and returns
    // the ms until the first reply word's length is read; any failure gives null. The current
    // session is never touched.
    fun apiAliveProbe(probePort: Int = port, timeoutMs: Int = 8_000): Long? =
        runCatching {
            Socket().use { socket ->
                val started = System.currentTimeMillis()
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(cleanedHost, probePort), 8_000)
                val out = BufferedOutputStream(socket.outputStream)
                val ins = BufferedInputStream(socket.inputStream)
                val login = "/login".toByteArray()
                writeLength(login.size, out)
                out.write(login)
                out.write(0)
                out.flush()
                // A first word length of 0 (an empty sentence) fails check and so counts as no
                // answer.
                check(readLength(ins) > 0)
                System.currentTimeMillis() - started
            }
        }.getOrNull()

    // True only if both fixed ports accept a TCP connection within 2.5 s; all() stops at the first
    // that refuses or times out.
    fun hotspotIntercepts(): Boolean = listOf(47391, 52817).all { probePort ->
        runCatching<Unit> {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(cleanedHost, probePort), 2_500)
            }
        }.isSuccess
    }

    // Allonge le délai prévu selon la latence mesurée de la connexion API
    // (plafond 60 s), sans jamais le réduire.
    fun adaptiveTimeout(planned: Long): Long =
        if (loginLatencyMs <= 1_500L) planned
        else max(planned, minOf(60_000L, loginLatencyMs * 2 + 2_000))

    // Ferme la session API binaire si elle est restée inactive au moins
    // idleReconnectMs : envoie /quit au mieux, ferme la socket et journalise
    // la fermeture pour qu'une session fraîche soit ouverte ensuite.
    private fun closeIfIdle() {
        // Applies only to a binary session that is open and has read at least one sentence.
        if (transport != Transport.BINARY || socket == null || lastIoNanos == 0L) return
        // Elapsed ms since the last completed read, from System.nanoTime.
        val idleMs = (System.nanoTime() - lastIoNanos) / 1_000_000
        if (idleMs < idleReconnectMs) return
        // Best effort /quit with a 500 ms timeout; any error is ignored because the socket is
        // closed next anyway.
        runCatching {
            socket?.soTimeout = 500
            writeSentence(listOf("/quit"))
        }
        closeInternal()
        ConnectionLog.add(
            cleanedHost,
            port,
            if (useSsl) "API-SSL" else "API",
            "session inactive",
            true,
            "inactive depuis ${idleMs / 1_000} s : ancienne session fermée, reconnexion avant la commande"
        )
    }

    // Uses only the socket's local flags, so a peer that vanished without closing still looks live
    // until a read or write fails.
    internal fun isSocketLive(): Boolean {
        val s = socket ?: return false
        return s.isBound && s.isConnected && !s.isClosed &&
            !s.isInputShutdown && !s.isOutputShutdown
    }

    // Notifies stageListener, runs block, and wraps any IOException into RouterConnectionFailure
    // with stage, host, port and timeout; other exceptions pass through unchanged, which is what
    // lets stageOf tell them apart.
    private inline fun <T> connectionStep(stage: RouterConnectionStage, timeoutMs: Int, block: () -> T): T =
        try {
            runCatching { stageListener?.invoke(stage) }
            block()
        } catch (error: IOException) {
            throw RouterConnectionFailure(stage, cleanedHost, port, timeoutMs, error)
        }

    // Opens a fresh socket, handles TLS with pinning and anonymous fallbacks, logs in (plain, then
    // MD5 challenge if asked) and reads the identity; every caller that reconnects goes through
    // it.
    internal fun performBinaryLoginAndGetIdentity(): Map<String, String> {
        // Any previous socket is dropped first, so a call always starts a new session.
        closeInternal()
        // The default factory gives an SSLSocket when useSsl is true, which sends the flow through
        // the TLS stage below.
        val newSocket = if (useSsl) SSLSocketFactory.getDefault().createSocket() else Socket()
        socket = newSocket
        newSocket.tcpNoDelay = true
        newSocket.keepAlive = true
        // Connect, login and identity use the longer login timeout; it is reset to TIMEOUT_MS at
        // the end.
        newSocket.soTimeout = loginReadTimeoutMs

        connectionStep(RouterConnectionStage.TCP, CONNECT_TIMEOUT_MS) {
            newSocket.connect(InetSocketAddress(cleanedHost, port), CONNECT_TIMEOUT_MS)
        }

        if (newSocket is SSLSocket) {
            connectionStep(RouterConnectionStage.TLS, loginReadTimeoutMs) {
                val sslSocket = newSocket
                val params = sslSocket.sslParameters
                // "HTTPS" makes the JSSE handshake also check the certificate's host name against
                // the host, not only the chain.
                params.endpointIdentificationAlgorithm = "HTTPS"
                sslSocket.sslParameters = params
                try {
                    // Certificat reconnu par le système ; sinon repli sur l'épinglage TLS.
                    sslSocket.startHandshake()
                } catch (e: SSLException) {
                    // Seul un rejet TLS mène à l'épinglage ; toute autre erreur remonte.
                    closeInternal()
                    // Pins are stored per host and port, so 8729 and another TLS port keep
                    // separate fingerprints.
                    val previousPin = TlsPins.get(cleanedHost, port)
                    try {
                        val pinnedFactory = TlsPins.socketFactory(previousPin)
                        val pinnedSocket = (pinnedFactory.createSocket() as SSLSocket).apply {
                            tcpNoDelay = true
                            keepAlive = true
                            soTimeout = loginReadTimeoutMs
                        }
                        socket = pinnedSocket
                        // The failed handshake closed the first socket, so the pinned attempt
                        // opens a new connection.
                        pinnedSocket.connect(InetSocketAddress(cleanedHost, port), CONNECT_TIMEOUT_MS)
                        pinnedSocket.startHandshake()
                        // Fingerprint of the first certificate presented, compared with any stored
                        // pin.
                        val fingerprint = TlsPins.fingerprint(pinnedSocket.session.peerCertificates.first())
                        // A different certificate from the stored pin raises
                        // SSLPeerUnverifiedException, which the inner catch rethrows.
                        if (previousPin != null && previousPin != fingerprint) {
                            throw SSLPeerUnverifiedException(
                                "Le certificat du routeur a changé."
                            )
                        }
                        // A pin is stored only the first time; later connections must match it.
                        if (previousPin == null) TlsPins.put(cleanedHost, port, fingerprint)
                        tlsPinned = fingerprint
                        tlsAnonymous = false
                        inputStream = BufferedInputStream(pinnedSocket.getInputStream(), 32768)
                        outputStream = BufferedOutputStream(pinnedSocket.getOutputStream(), 32768)
                    } catch (inner: SSLException) {
                        // Order matters: a changed certificate or an existing pin stop here, and
                        // only a host with no pin reaches the anonymous fallback.
                        if (inner is SSLPeerUnverifiedException) throw inner
                        if (previousPin != null) throw inner
                        // Aucun certificat accepté et aucune empreinte connue : repli sur un
                        // canal TLS à chiffrement anonyme (ADH), chiffré mais sans
                        // authentification du routeur.
                        closeInternal()
                        // The anonymous fallback runs AnonTls over a plain TCP socket.
                        socket = Socket().apply {
                            tcpNoDelay = true
                            keepAlive = true
                            soTimeout = loginReadTimeoutMs
                        }
                        socket!!.connect(InetSocketAddress(cleanedHost, port), CONNECT_TIMEOUT_MS)
                        val streams = try {
                            AnonTls.open(socket!!.getInputStream(), socket!!.getOutputStream())
                        } catch (anonError: IOException) {
                            // SSLHandshakeException is an IOException, so connectionStep reports
                            // it at the TLS stage.
                            throw SSLHandshakeException(
                                "Ni certificat ni chiffrement anonyme (ADH) accepté : ${anonError.message?.take(80)}"
                            )
                        }
                        val (newInput, newOutput) = streams
                        tlsPinned = null
                        tlsAnonymous = true
                        // Informs the owner before the session is used.
                        onTransportUnsecured()
                        ConnectionLog.add(
                            cleanedHost, port, "API-SSL", "TLS sans certificat", true,
                            "routeur sans certificat : chiffrement Diffie-Hellman anonyme (ADH), canal chiffré mais routeur non authentifié"
                        )
                        inputStream = BufferedInputStream(newInput, 32768)
                        outputStream = BufferedOutputStream(newOutput, 32768)
                    }
                }
            }
        }

        // True for plain connections and system-trusted TLS; the fallbacks have already set their
        // own streams and replaced socket.
        if (socket === newSocket) {
            inputStream = BufferedInputStream(newSocket.getInputStream(), 32768)
            outputStream = BufferedOutputStream(newSocket.getOutputStream(), 32768)
        }
        // Kept so its timeout can be reset after the identity read.
        val activeSocket = socket!!
        val loginStart = System.nanoTime()

        // The current login sends name and password in a single sentence.
        val response = connectionStep(RouterConnectionStage.LOGIN, loginReadTimeoutMs) {
            writeSentence(listOf("/login", "=name=$user", "=password=$pass"))
            readSentence()
        }
        // Only the round-trip of this first login sentence is measured.
        loginLatencyMs = (System.nanoTime() - loginStart) / 1_000_000
        lastLoginMethod = "plain"
        var isDone = false
        // Any !trap throws with its =message= text, e.g. "=message=invalid user name or password
        // (6)"; being a plain Exception, it is not wrapped by connectionStep.
        for (item in response) {
            if (item == "!done") isDone = true
            if (item.startsWith("!trap")) {
                val errMsg = response.firstOrNull { it.startsWith("=message=") }?.substring(9)
                    ?: "Authentication error"
                throw Exception("Échec de connexion MikroTik: $errMsg")
            }
        }
        // A "=ret=" word in the reply is the challenge of the older MD5 login.
        val challenge = response.firstOrNull { it.startsWith("=ret=") }
        // Ancienne méthode MD5 : le routeur renvoie un challenge (=ret=) au lieu de valider le login.
        if (!isDone || challenge != null) {
            // Neither !done nor a challenge means an unexpected reply, and the login fails.
            val challengeLine = challenge
                ?: throw Exception("Réponse inattendue lors de la connexion RouterOS.")
            lastLoginMethod = "challenge"
            // substring(5) strips "=ret=", leaving the hex challenge to decode.
            val chalHex = challengeLine.substring(5)
            val authResponse = md5LoginResponse(pass, hexStringToByteArray(chalHex))
            val loginReply = connectionStep(RouterConnectionStage.LOGIN, loginReadTimeoutMs) {
                // The response is "00" followed by the 32 hex characters from md5LoginResponse.
                writeSentence(listOf("/login", "=name=$user", "=response=00$authResponse"))
                readSentence()
            }
            // Without !done the error comes from =message=, else from =ret=, else a fixed text.
            if (!loginReply.contains("!done")) {
                val errMsg = loginReply.firstOrNull { it.startsWith("=message=") }?.substring(9)
                    ?: loginReply.firstOrNull { it.startsWith("=ret=") }?.substring(5)
                    ?: "cannot log in"
                throw Exception("Échec de connexion MikroTik (ancienne méthode MD5, RouterOS < 6.43) : $errMsg")
            }
        }

        // The identity is read through the normal command path but with the login timeout.
        val identity = connectionStep(RouterConnectionStage.IDENTITY, loginReadTimeoutMs) {
            executeBinaryCommandInternal(
                "/system/identity/print",
                emptyMap(),
                emptyList(),
                timeoutOverrideMs = loginReadTimeoutMs.toLong()
            )
        }
        // From here on, commands use the shorter default timeout.
        activeSocket.soTimeout = TIMEOUT_MS
        // Falls back to "MikroTik" when the router returns no row or no name.
        val name = identity.firstOrNull()?.get("name") ?: "MikroTik"
        return mapOf("name" to name, "status" to "live")
    }

    private fun testRestApi(): Map<String, String> {
        val start = System.nanoTime()
        // Asks only for the version field to keep the reply small.
        val resource = executeRestCommand("/system/resource/print", mapOf(".proplist" to "version")).getOrThrow()
        val version = resource.firstOrNull()?.get("version") ?: ""
        // Takes major.minor from the start, e.g. "7.14.3 (stable)" gives 7 and 14 and passes;
        // "6.49.10" fails the check; an empty version throws from error().
        val match = Regex("^(\\d+)\\.(\\d+)").find(version)
            ?: error("Version REST non vérifiable.")
        val major = match.groupValues[1].toInt()
        // REST exige RouterOS 7.1 ou plus récent.
        check(major > 7 || (major == 7 && match.groupValues[2].toInt() >= 1)) {
            "REST nécessite RouterOS 7.1 ou plus."
        }
        val identity = executeRestCommand("/system/identity/print", emptyMap(), emptyList()).getOrThrow()
        val name = identity.firstOrNull()?.get("name") ?: "MikroTik"
        // Half of the two-request time, used as a per-request latency.
        loginLatencyMs = (System.nanoTime() - start) / 1_000_000 / 2
        return mapOf("name" to name, "status" to "live")
    }

    // A plain request with no paging and no streaming.
    override suspend fun executeCommand(path: String, params: Map<String, String>, queries: List<String>): Result<List<Map<String, String>>> {
        return executeRequest(
            path,
            params,
            queries,
            null
        )
    }

    // Unlike executeRequest, it neither calls accessGuard nor checks readOnly, and it sends no
    // queries; timeoutMs still goes through adaptiveTimeout.
    suspend fun quickRead(
        path: String,
        params: Map<String, String>,
        timeoutMs: Long = 10_000
    ): Result<List<Map<String, String>>> = withContext(Dispatchers.IO) {
        socketMutex.withLock {
            try {
                // On REST the result leaves withContext directly, still inside the lock block.
                if (transport == Transport.REST) return@withContext executeRestCommand(path, params, emptyList())
                // Reconnects if the session is idle or closed before sending.
                closeIfIdle()
                if (!isSocketLive()) {
                    try {
                        performBinaryLoginAndGetIdentity()
                    } catch (loginError: Exception) {
                        closeInternal()
                        throw loginError
                    }
                    transport = Transport.BINARY
                }
                // timeoutMs replaces the policy timeout for this one command.
                Result.success(executeBinaryCommandInternal(path, params, emptyList(), timeoutOverrideMs = timeoutMs))
            } catch (e: Exception) {
                // Cancellation closes the socket and is rethrown, not wrapped. Other IOExceptions
                // also close it, as does a failed login; any other exception leaves the connection
                // open and comes back as a failure.
                if (e is CancellationException) {
                    closeInternal()
                    throw e
                }
                if (e is IOException) closeInternal()
                Result.failure(e)
            }
        }
    }


    // Page of hotspot users, with the limits of tableWindow.
    suspend fun usersWindow(offset: Int, size: Int, queries: List<String>): Result<List<Map<String, String>>> =
        tableWindow("/ip/hotspot/user/print", offset, size, queries)

    // Requires a /print path, offset 0 or more and size 1 to 100; for example offset 200 and size
    // 50 returns rows 200 to 249 (counting from 0). Binary transport only.
    suspend fun tableWindow(path: String, offset: Int, size: Int, queries: List<String>): Result<List<Map<String, String>>> {
        require(path.endsWith("/print"))
        require(offset >= 0 && size in 1..100)
        val params = emptyMap<String, String>()
        // Pair of (rows to skip, rows to keep) read by executeBinaryCommandInternal.
        val window = offset to size

        return executeRequest(path, params, queries, window)
    }

    // Requires a /print path with .proplist; rows reach onRows in groups of up to 100, and the
    // returned list is then empty, so only Unit is kept.
    suspend fun streamRows(
        path: String,
        params: Map<String, String>,
        onRows: (List<Map<String, String>>) -> Unit
    ): Result<Unit> {
        require(path.endsWith("/print"))
        require(params.containsKey(".proplist"))
        return executeRequest(
            path,
            params,
            emptyList(),
            null,
            onRows
        ).map { Unit }
    }

    // Shared path for commands, pages and streams: guard and read-only checks, transport choice,
    // reconnect, and recovery from a lost reply.
    private suspend fun executeRequest(
        path: String,
        params: Map<String, String>,
        queries: List<String>,
        page: Pair<Int, Int>?,
        onRows: ((List<Map<String, String>>) -> Unit)? = null
    ): Result<List<Map<String, String>>> = withContext(Dispatchers.IO) {
        // The guard runs once before waiting for the lock and once after, so a guard that starts
        // failing while the call waited is still applied.
        try {
            accessGuard()
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
        socketMutex.withLock {
            try {
                accessGuard()
                // In read-only mode only /print paths, /tool/profile and one-shot monitor-traffic
                // pass; e.g. /ip/hotspot/user/add is refused.
                if (readOnly &&
                    !path.endsWith("/print") &&
                    path != "/tool/profile" &&
                    !(path.endsWith("/monitor-traffic") && params.containsKey("once"))
                ) {
                    throw IllegalStateException("Cette connexion est réservée aux lectures.")
                }
            } catch (e: Exception) {
                return@withLock Result.failure(e)
            }
            if (transport == Transport.REST) {
                // REST offers neither paging nor streaming here.
                if (page != null || onRows != null) Result.failure(
                    IllegalStateException(
                        "La lecture paginée nécessite la connexion API binaire."
                    )
                )
                else executeRestCommand(path, params, queries)
            } else {
// Canal binaire : reutiliser le socket s'il est encore vivant, sinon le
// rouvrir une fois ; en cas d'echec, repli REST seulement s'il est autorise
// et si le transport n'etait pas deja valide en binaire.
                closeIfIdle()
                // One reconnect attempt per request.
                if (!isSocketLive()) {
                    try {
                        performBinaryLoginAndGetIdentity()
                        transport = Transport.BINARY
                    } catch (e: Exception) {
                        closeInternal()
                        // Order: a transport already working as binary never falls back to REST;
                        // otherwise REST is tried only when allowed.
                        return@withLock if (transport == Transport.BINARY) {
                            Result.failure(IOException("Reconnexion au service API impossible.", e))
                        } else if (!allowRestFallback) {
                            Result.failure(IOException("Reconnexion API impossible.", e))
                        } else {
                            // A REST success switches the transport to REST for later commands.
                            executeRestCommand(path, params, queries).onSuccess {
                                transport = Transport.REST
                            }
                        }
                    }
                }
// Annulation : la lecture binaire verifie que l'appelant est toujours actif.
                val callerContext = currentCoroutineContext()
                try {
                    Result.success(
                        executeBinaryCommandInternal(
                            path, params, queries, page, onRows
                        ) { callerContext.ensureActive() }
                    )
                } catch (e: Exception) {
                    if (e is CancellationException) {
                        closeInternal()
                        throw e
                    }
                    // Any streaming failure, not only I/O, closes the connection.
                    if (onRows != null) {
                        closeInternal()
                    }
                    if (e is IOException) {
                        closeInternal()
// Commandes non repetables : la perte de reponse n'autorise PAS un rejeu
// transparent (duplication possible cote routeur). Message clair ; l'appelant
// affiche l'erreur et l'utilisateur re-declenche lui-meme apres verification
// du resultat.
                        if (!path.endsWith("/print") &&
                            !path.endsWith("/get") &&
                            !path.endsWith("/getall") &&
                            !(path.endsWith("/monitor-traffic") && params.containsKey("once"))
                        ) {
                            return@withLock Result.failure(
                                IOException(
                                    "Réponse du routeur perdue ($path). Vérifiez le résultat avant de recommencer : la commande n'a pas été répétée.",
                                    e
                                )
                            )
                        }
// Lecture recue a moitie : un snapshot unique peut repartir sans avoir
// applique le changement, dans une nouvelle connexion propre. Les vues
// surveillees restent a la main de l'utilisateur, afin de ne pas masquer
// une coupure derriere plusieurs connexions silencieuses.
                        val recovery = if (
                            ReadDiagnosis.kindOf(e) == "cut" && onRows == null
                        ) {
                            val result = runCatching {
                                performBinaryLoginAndGetIdentity()
                                transport = Transport.BINARY
                                executeBinaryCommandInternal(path, params, queries, page)
                            }
                            ConnectionLog.add(
                                cleanedHost, port, if (useSsl) "API-SSL" else "API",
                                "reprise après coupure", result.isSuccess,
                                "lecture $path : " + (result.exceptionOrNull()?.let {
                                    "${ReadDiagnosis.kindOf(it)} · ${it.message?.take(100)}"
                                } ?: "réussie après une reconnexion")
                            )
                            // A failed retry gives null and closes the socket.
                            result.getOrNull().also { if (it == null) closeInternal() }
                        } else null
                        if (recovery != null) return@withLock Result.success(recovery)
                        // Other read failures come back as "Lecture interrompue" with the cause
                        // attached.
                        return@withLock Result.failure(
                            IOException("Lecture interrompue ($path) : ${e.message ?: e.javaClass.simpleName}. Réessayez.", e)
                        )
                    }
                    // Non-I/O failures, such as router traps, keep the connection open.
                    Result.failure(e)
                }
            }
        }
    }

    // Batches only with more than one read, all /print or one-shot monitor-traffic; e.g. a single
    // read or a /get goes sequential.
    override suspend fun executeReads(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> {
        val batchable = reads.size > 1 && reads.all { read ->
            read.path.endsWith("/print") ||
                (read.path.endsWith("/monitor-traffic") && read.params.containsKey("once"))
        }
        return (if (batchable) {
            // A null result from this block means "use sequentialReads".
            withContext<List<Result<List<Map<String, String>>>>?>(Dispatchers.IO) {
                try {
                    accessGuard()
                } catch (exception: Exception) {
                    return@withContext reads.map { Result.failure(exception) }
                }
                socketMutex.withLock {
                    try {
                        accessGuard()
                    } catch (exception: Exception) {
                        return@withContext reads.map { Result.failure(exception) }
                    }
                    // REST reads go through sequentialReads.
                    if (transport == Transport.REST) return@withContext null
                    
                    closeIfIdle()
                    if (!isSocketLive()) {
                        try {
                            performBinaryLoginAndGetIdentity()
                            transport = Transport.BINARY
                        } catch (exception: Exception) {
                            closeInternal()
                            // A failed login also falls back to sequentialReads, where each read
                            // tries to reconnect again.
                            return@withContext null
                        }
                    }
                    try {
                        pipelinedReadsInternal(reads)
                    } catch (exception: Exception) {
                        // Le fil semble mort : nettoyer, puis tenter UNE reprise
                        // silencieuse (reconnexion + nouvel essai groupé) avant
                        // d'abandonner.
                        if (exception is IOException) closeInternal()
                        var failure = exception
                        // One reconnect and full batch retry, only for a "cut" IOException.
                        val recovered = if (exception is IOException && ReadDiagnosis.kindOf(exception) == "cut") {
                            runCatching {
                                performBinaryLoginAndGetIdentity()
                                transport = Transport.BINARY
                                pipelinedReadsInternal(reads)
                            }.also { outcome ->
                                when {
                                    outcome.isSuccess -> ConnectionLog.add(
                                        cleanedHost, port, "API", "reprise après coupure",
                                        true, "${reads.size} lecture(s) groupée(s) réussies après une reconnexion"
                                    )
                                    outcome.exceptionOrNull() != null -> closeInternal()
                                }
                            }
                        } else {
                            null
                        }
                        // Without a successful retry, every read fails with the same exception,
                        // wrapped when it is an IOException.
                        recovered?.getOrNull() ?: run {
                            if (failure is IOException) {
                                failure = IOException("Lecture interrompue : actualisez pour réessayer.", failure)
                            }
                            reads.map { Result.failure(failure) }
                        }
                    }
                }
            }
        } else null)
        ?: sequentialReads(reads)
    }

    // One executeCommand per read, in order; each gets its own guard checks and reconnect.
    private suspend fun sequentialReads(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> =
        reads.map { read -> executeCommand(read.path, read.params, read.queries) }

    // Skips the control word and keeps "=name=value" words, e.g.
    // ["!re","=name=u1","=.id=*1",".tag=k3"] gives {name=u1, .id=*1}; a word with no second '=' is
    // skipped.
    private fun replyFields(reply: List<String>): Map<String, String> {
        val result = mutableMapOf<String, String>()
        for (field in reply.drop(1)) {
            if (!field.startsWith("=")) continue
            val separator = field.indexOf('=', 1)
            if (separator == -1) continue
            result[field.substring(1, separator)] = field.substring(separator + 1)
        }
        return result
    }

    // Writes every read with its own tag, flushes once, then reads until each tag has its !done.
    private fun pipelinedReadsInternal(reads: List<RouterRead>): List<Result<List<Map<String, String>>>> {
        // The batch timeout is the largest adaptive timeout of its reads.
        val tags = ArrayList<String>(reads.size); val paramsList = ArrayList<Map<String, String>>(reads.size); var writeTimeout = 0L
        reads.forEach { read ->
            val tag = "k${++commandSequence}"; val params = RouterReadPolicy.params(read.path, read.params)
            tags += tag; paramsList += params; writeTimeout = max(writeTimeout, adaptiveTimeout(RouterReadPolicy.timeout(read.path, params)))
            // Each sentence is written without flushing, so the whole batch goes out in one flush.
            writeSentence(mutableListOf(read.path).also { sentence -> sentence += ".tag=$tag"; params.forEach { (name, value) -> sentence += "=$name=$value" }; read.queries.forEach { sentence += "?$it" } }, false)
        }
        (outputStream ?: throw EOFException("Socket non connecté")).flush()

        // Maps each tag back to the position of its read.
        val tagIndex = tags.withIndex().associate { (index, tag) -> tag to index }
        val rows = List(reads.size) { ArrayList<Map<String, String>>() }; val traps = arrayOfNulls<String>(reads.size)
        val settled = arrayOfNulls<Result<List<Map<String, String>>>>(reads.size); var remaining = reads.size
        // One deadline for the whole batch; unlike single commands it is not extended as replies
        // arrive.
        val deadline = System.nanoTime() + MILLISECONDS.toNanos(writeTimeout)

        try {
            while (remaining > 0) {
                // setReadDeadline throws SocketTimeoutException once the deadline has passed.
                setReadDeadline(deadline); val sentence = readSentence(); if (sentence.isEmpty()) continue
                val control = sentence[0]
                if (control == "!fatal") { closeInternal(); throw EOFException("Session terminée par RouterOS (!fatal)") }
                // Replies with no tag or an unknown tag are skipped.
                val index = sentence.firstOrNull { it.startsWith(".tag=") }?.removePrefix(".tag=")?.let { tagIndex[it] } ?: continue
                // Replies for an already settled read are ignored.
                if (settled[index] != null) continue
                when {
                    control == "!re" -> rows[index] += replyFields(sentence)
                    control.startsWith("!trap") -> traps[index] = sentence.firstOrNull { it.startsWith("=message=") }?.substring("=message=".length) ?: "Erreur RouterOS"
                    control == "!empty" -> Unit
                    control == "!done" -> {
                        // For count-only, /get and /find, fields in !done become a row, e.g.
                        // "=ret=42" gives {ret=42}.
                        val read = reads[index]; if ("count-only" in paramsList[index] || read.path.endsWith("/get") || read.path.endsWith("/find")) replyFields(sentence).takeIf { it.isNotEmpty() }?.let { rows[index] += it }
                        // A trap seen earlier turns the read into a failure at its !done;
                        // otherwise its rows are copied out.
                        settled[index] = traps[index]?.let { Result.failure<List<Map<String, String>>>(IllegalStateException(RouterErrors.trap(user, read.path, it))) } ?: Result.success(rows[index].toList()); remaining--
                    }
                    else -> { closeInternal(); throw IOException("Réponse RouterOS inconnue.") }
                }
            }
        } catch (failure: IOException) {
            // With no read settled yet the failure propagates; otherwise only the unsettled reads fail.
            if (settled.all { it == null }) throw failure
            // Once at least one read has settled, the connection is closed and every unsettled
            // read fails with "too slow".
            closeInternal(); val timeout = IOException("Lecture trop lente : réessayez dans un instant.", failure)
            settled.indices.forEach { index -> if (settled[index] == null) settled[index] = Result.failure(timeout) }
        } finally { socket?.let { if (!it.isClosed) runCatching { it.soTimeout = TIMEOUT_MS } } }
        // Every entry has been set at this point, either in the loop or in the catch.
        return settled.map { checkNotNull(it) }
    }

    // Sends one tagged command and reads its replies, with paging via /cancel, streaming in groups
    // of 100, and an idle deadline extended by each reply up to a 3-minute cap.
    private fun executeBinaryCommandInternal(base: String, params: Map<String, String>, queries: List<String>,
        page: Pair<Int, Int>? = null, onRows: ((List<Map<String, String>>) -> Unit)? = null, timeoutOverrideMs: Long? = null,
        checkActive: () -> Unit = {}): List<Map<String, String>> {
        val tag = "k${++commandSequence}"; val command = mutableListOf(base).also { it += ".tag=$tag" }
        // limit-uptime is normalized through RouterOsTime.optional and removed when that returns
        // null.
        val finalParams = RouterReadPolicy.params(base, params).toMutableMap()
        if ("limit-uptime" in finalParams) {
            val value = RouterOsTime.optional(finalParams.getValue("limit-uptime"))
            if (value == null) finalParams.remove("limit-uptime") else finalParams["limit-uptime"] = value
        }
        finalParams.forEach { (n, v) -> command += "=$n=$v" }; queries.forEach { command += "?$it" }; writeSentence(command)
        // Idle timeout between two replies of this command, stretched by adaptiveTimeout.
        val result = ArrayList<Map<String, String>>(); val cancelTimeout = MILLISECONDS.toNanos(adaptiveTimeout(timeoutOverrideMs ?: RouterReadPolicy.timeout(base, finalParams)))
        // The read deadline moves forward with each reply for this tag but never past the hard
        // deadline of 3 minutes.
        var readDeadline = System.nanoTime() + cancelTimeout; val hardDeadline = System.nanoTime() + MINUTES.toNanos(3)
        // After a /cancel, both the command's !done and the cancel's !done are awaited.
        var cancelTag: String? = null; var skipped = 0; var softLimited = false; var cancelDone = false; var trapMessage: String? = null
        while (true) {
            checkActive()
            setReadDeadline(readDeadline); val reply = readSentence()
            if (reply.isEmpty()) continue
            val control = reply[0]; if (control == "!fatal") { closeInternal(); throw EOFException("Session terminée par RouterOS (!fatal)") }
            val tags = reply.firstOrNull { it.startsWith(".tag=") }
            // Replies to the /cancel tag: a trap fails the command, and !done ends the loop once
            // the command's own !done has arrived.
            if (cancelTag != null && tags == ".tag=$cancelTag") {
                if (control == "!trap") throw IOException("Annulation de lecture refusée par RouterOS.")
                if (control == "!done") cancelDone = true
                if (softLimited && cancelDone) break
                continue
            }
            // Replies for other tags are dropped.
            if (tags != ".tag=$tag") continue
            readDeadline = minOf(hardDeadline, System.nanoTime() + cancelTimeout)
            when {
                control == "!re" -> {
                    val row = reply.drop(1).filter { it.startsWith("=") && it.indexOf('=', 1) != -1 }.associate { it.substring(1, it.indexOf('=', 1)) to it.substring(it.indexOf('=', 1) + 1) }
                    // With page (10, 5), rows 0 to 9 are only counted, rows 10 to 14 are kept, and
                    // skipped grows with every row.
                    if (page == null || (skipped >= page.first && result.size < page.second)) result += row; skipped++
                    if (onRows != null && result.size >= 100) { onRows(result.toList()); result.clear() }
                    // Once the page is full, a single /cancel is sent with its own tag; later rows
                    // are counted but not kept.
                    if (page != null && result.size == page.second && cancelTag == null) { val stop = "k${++commandSequence}"; cancelTag = stop; writeSentence(listOf("/cancel", "=tag=$tag", ".tag=$stop")) }
                }
                control == "!done" -> {
                    trapMessage?.let { throw IllegalStateException(RouterErrors.trap(user, base, it)) }
                    // As in pipelinedReadsInternal, fields in !done become a row for count-only,
                    // /get and /find.
                    if ("count-only" in finalParams || base.endsWith("/get") || base.endsWith("/find")) reply.drop(1).filter { it.startsWith("=") }.associate { it.substring(1, it.indexOf('=', 1)) to it.substring(it.indexOf('=', 1) + 1) }.takeIf { it.isNotEmpty() }?.let(result::add)
                    // With a cancel pending, the loop waits for the cancel's !done before
                    // stopping.
                    if (cancelTag != null && !cancelDone) { softLimited = true; continue }
                    break
                }
                // While a cancel is pending, a trap carrying =category=2 is ignored; any other
                // trap is kept and thrown at !done.
                control.startsWith("!trap") -> if (cancelTag == null || "=category=2" !in reply) trapMessage = reply.firstOrNull { it.startsWith("=message=") }?.substring("=message=".length) ?: "Erreur RouterOS"
                control == "!empty" -> Unit
                else -> { closeInternal(); throw IOException("Réponse RouterOS inconnue.") }
            }
        }
        // Sends the last partial group when streaming; the returned list is then empty.
        if (onRows != null && result.isNotEmpty()) { onRows(result.toList()); result.clear() }
        return result
    }

    // Turns an absolute nanoTime deadline into soTimeout, at least 1 ms because 0 means no
    // timeout; e.g. 250.4 ms left gives 250, and a passed deadline throws.
    internal fun setReadDeadline(deadline: Long) {
        val remaining = NANOSECONDS.toMillis(deadline - System.nanoTime()); if (remaining <= 0) throw SocketTimeoutException("Délai global RouterOS dépassé.")
        socket?.soTimeout = remaining.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    // Runs the batch on the IO dispatcher.
    override suspend fun addHotspotUsers(users: List<Map<String, String>>, beforeWindow: suspend () -> Unit, onResult: (Int, Result<Unit>) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) { addHotspotUsersBlock(users, beforeWindow, onResult) }

    // Creates hotspot users in chunks of 100, reporting each user through onResult; any router
    // error or lost reply stops the remaining chunks.
    private suspend fun addHotspotUsersBlock(
        users: List<Map<String, String>>,
        beforeWindow: suspend () -> Unit,
        onResult: (Int, Result<Unit>) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // An empty list throws IllegalArgumentException, returned as a failure.
            require(users.isNotEmpty())
            // Cleared before any check, so a failed call also leaves no IDs from earlier calls.
            createdIds.clear()
            // limit-uptime is normalized as in executeBinaryCommandInternal, or removed when
            // RouterOsTime.optional gives null.
            val usersToSend = users.map { user ->
                user.toMutableMap().apply {
                    if (contains("limit-uptime")) {
                        RouterOsTime.optional(getValue("limit-uptime"))?.let { put("limit-uptime", it) }
                            ?: remove("limit-uptime")
                    }
                }
            }
            // A read-only connection throws IllegalStateException here, returned as a failure.
            check(!readOnly)
            accessGuard()
            socketMutex.withLock {
                closeIfIdle()
                // REST sends HTTP requests and needs no socket.
                if (transport != RouterOsApi.Transport.REST && !isSocketLive()) {
                    try {
                        performBinaryLoginAndGetIdentity()
                    } catch (loginError: Exception) {
                        closeInternal()
                        throw loginError
                    }
                    transport = RouterOsApi.Transport.BINARY
                }

                // Groups indices in chunks of 100, e.g. 250 users give 100, 100 and 50.
                val chunks = usersToSend.indices.toList().chunked(100)
                chunks.forEach { chunk ->
                    beforeWindow()
                    accessGuard()
                    // REST creates one user per request; after reporting a failure it throws,
                    // which stops the batch.
                    if (transport == RouterOsApi.Transport.REST) {
                        chunk.forEach { index ->
                            accessGuard()
                            val result = executeRestCommand("/ip/hotspot/user/add", usersToSend[index])
                            onResult(index, result.fold({ Result.success(Unit) }, { Result.failure(it) }))
                            result.exceptionOrNull()?.let { throw it }
                        }
                        return@forEach
                    }

                    // Send the whole chunk first, then match the replies to users by their tag.
                    val pending = mutableMapOf<String, Int>()
                    // Trap messages per tag, kept until that tag's !done reports the result.
                    val errors = mutableMapOf<String, String>()
                    chunk.forEach { index ->
                        commandSequence++
                        val tag = "k$commandSequence"
                        pending[tag] = index
                        writeSentence(
                            listOf("/ip/hotspot/user/add", ".tag=$tag")
                                + usersToSend[index].map { (key, value) -> "=$key=$value" },
                            false
                        )
                    }
                    // One flush sends the whole chunk.
                    outputStream!!.flush()

                    // Each reply must come within 20 s of the previous !done, and a chunk may take
                    // 120 s in all.
                    var readDeadline = System.nanoTime() + 20_000_000_000L
                    val batchDeadline = System.nanoTime() + 120_000_000_000L
                    while (pending.isNotEmpty()) {
                        setReadDeadline(readDeadline)
                        val sentence = readSentence()
                        if (sentence.firstOrNull() == "!fatal") throw EOFException("Session RouterOS interrompue.")
                        val tag = sentence.firstOrNull { it.startsWith(".tag=") }?.removePrefix(".tag=")
                            ?: continue
                        if (tag !in pending) continue
                        val marker = sentence.firstOrNull()
                        // A trap is only recorded here; the user's result is reported when its
                        // !done arrives.
                        if (marker == "!trap") {
                            errors[tag] = sentence.firstOrNull { it.startsWith("=message=") }?.substring(9)
                                ?: "Refus RouterOS."
                        } else if (marker == "!done") {
                            readDeadline = minOf(batchDeadline, System.nanoTime() + 20_000_000_000L)
                            val index = pending.remove(tag)!!
                            val error = errors[tag]
                            if (error == null) {
                                // A "=ret=" value starting with "*" is stored as the ID under the
                                // user's "name"; getValue throws if the map has no name.
                                sentence.firstOrNull { it.startsWith("=ret=") }
                                    ?.removePrefix("=ret=")
                                    ?.takeIf { it.startsWith("*") }
                                    ?.let { createdIds[usersToSend[index].getValue("name")] = it }
                            }
                            onResult(
                                index,
                                if (error == null) Result.success(Unit)
                                else Result.failure(IllegalStateException(error))
                            )
                        }
                    }

                    // After every reply of the chunk is reported, any error stops later chunks.
                    errors.values.firstOrNull()?.let {
                        throw IllegalStateException(it)
                    }
                }
            }
            Result.success(Unit)
        } catch (error: Exception) {
            // Cancellation closes the socket and is rethrown, not wrapped.
            if (error is CancellationException) {
                closeInternal()
                throw error
            }
            // A lost reply closes the connection and is wrapped with a message saying no write was
            // repeated.
            if (error is IOException) closeInternal()
            Result.failure(
                if (error is IOException) IOException(
                    "Réponse du routeur perdue. Le groupe en cours doit être vérifié avant de relancer ; aucune écriture n'a été répétée.",
                    error
                ) else error
            )
        } finally {
            // Restores the default timeout if a socket is still open.
            socket?.takeIf { !it.isClosed }?.runCatching { soTimeout = TIMEOUT_MS }
        }
    }

    // Reads six tables in one round trip; user and active lists come back as counts only.
    suspend fun startupReads(): Map<String, List<Map<String, String>>> = withContext(Dispatchers.IO) {
        socketMutex.withLock {
            accessGuard()
            val commands = listOf(
                "/system/resource/print",
                "/system/clock/print",
                "/ip/hotspot/print",
                "/ip/hotspot/user/profile/print",
                "/ip/hotspot/user/print",
                "/ip/hotspot/active/print"
            )
            // Each command's parameters pass through RouterReadPolicy.params; only the two user
            // lists add count-only with .proplist=.id.
            val requests = commands.associateWith { command ->
                RouterReadPolicy.params(
                    command,
                    if (command in setOf("/ip/hotspot/user/print", "/ip/hotspot/active/print")) {
                        mapOf(
                            "count-only" to "",
                            ".proplist" to ".id"
                        )
                    } else {
                        emptyMap()
                    }
                )
            }

            // On REST the reads run one after another, and getOrThrow throws the first failure.
            if (transport == Transport.REST) {
                return@withContext requests.mapValues { (command, params) ->
                    executeRestCommand(command, params).getOrThrow()
                }
            }
            return@withContext try {
                closeIfIdle()
                if (!isSocketLive()) {
                    try {
                        performBinaryLoginAndGetIdentity()
                    } catch (loginError: Exception) {
                        closeInternal()
                        throw loginError
                    }
                    transport = Transport.BINARY
                }

                // Maps each tag to its command until that command's !done.
                val activeTags = mutableMapOf<String, String>()
                val collected = commands.associateWithTo(mutableMapOf()) { mutableListOf<Map<String, String>>() }
                val failures = mutableListOf<String>()
                // All commands are written before a single flush; replies are matched back by their .tag.
                requests.forEach { (command, params) ->
                    val tag = "k${++commandSequence}"
                    activeTags[tag] = command
                    val sentence = buildList {
                        add(command)
                        add(".tag=$tag")
                        params.forEach { (name, value) -> add("=$name=$value") }
                    }
                    writeSentence(sentence, flush = false)
                }
                val headerStream = outputStream
                headerStream!!.flush()
                // One deadline for all six replies, from a 20 s base stretched by adaptiveTimeout.
                val responseDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(adaptiveTimeout(20_000))

                while (activeTags.isNotEmpty()) {
                    setReadDeadline(responseDeadline)
                    val sentence = readSentence()
                    if (sentence.firstOrNull() == "!fatal") {
                        throw EOFException("Session RouterOS terminée.")
                    }
                    val tag = sentence.firstOrNull { it.startsWith(".tag=") }
                        ?.substring(5) ?: continue
                    val command = activeTags[tag] ?: continue
                    val item = mutableMapOf<String, String>()
                    // Every "=name=value" word becomes a field; the control word and the .tag word
                    // are skipped.
                    sentence.forEach { word ->
                        if (word.startsWith("=")) {
                            val value = word.indexOf('=', 1)
                            item[word.substring(1, value)] = word.substring(value + 1)
                        }
                    }
                    // !done fields, such as the count of a count-only read, are added as a row; a
                    // trap adds its message to failures, and other control words are ignored.
                    when (sentence.firstOrNull()) {
                        "!re" -> collected.getValue(command).add(item)
                        "!trap" -> failures += "$command : ${item["message"]}"
                        "!done" -> {
                            if (item.isNotEmpty()) collected.getValue(command).add(item)
                            activeTags.remove(tag)
                        }
                    }
                }
                // After all replies, any trap throws IllegalStateException with every message on
                // its own line.
                if (failures.isNotEmpty()) {
                    error(failures.joinToString("\n"))
                }
                collected
            } catch (exception: Exception) {
                // Here only I/O failures drop the connection; a failed login has already closed it.
                // Trap errors from the reads leave it open for reuse.
                if (exception is IOException) closeInternal()
                throw exception
            }
        }
    }

    // Sends one command as an HTTP POST under /rest/ and turns the JSON reply into rows; every
    // failure, network errors included, comes back as Result.failure.
    internal fun executeRestCommand(
        path: String,
        params: Map<String, String>,
        queries: List<String> = emptyList()
    ): Result<List<Map<String, String>>> {
        return try {
            val protocol = if (useSsl) "https" else "http"
            // The binary ports map to web ports, e.g. plain 8728 gives 80 and TLS 8729 gives 443;
            // 80, 8080 and 443 stay as they are.
            val targetPort = when (port) {
                BINARY_PORT, BINARY_TLS_PORT -> if (useSsl) HTTPS_PORT else HTTP_PORT
                else -> port
            }
            val restPath = path.removePrefix("/")
            val url = "$protocol://$cleanedHost:$targetPort/rest/$restPath"

            val requestBuilder = Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(user, pass))

            val requestParameters = RouterReadPolicy.params(path, params).toMutableMap()
            if (requestParameters.containsKey("limit-uptime")) {
                val timeoutCandidate = RouterOsTime.optional(requestParameters.getValue("limit-uptime"))
                if (timeoutCandidate == null) requestParameters.remove("limit-uptime") else requestParameters["limit-uptime"] = timeoutCandidate
            }
            // Parameters become a JSON object, and queries go under ".query" as an array.
            val body = JSONObject(requestParameters)
            if (queries.isNotEmpty()) {
                body.put(".query", JSONArray(queries))
            }
            requestBuilder.post(body.toString().toRequestBody("application/json".toMediaType()))

            // The per-call copy shares the base client's pool and uses the same adaptive timeout
            // for the whole call and for reads.
            val client = httpClient.newBuilder()
                .callTimeout(adaptiveTimeout(RouterReadPolicy.timeout(path, requestParameters)), TimeUnit.MILLISECONDS)
                .readTimeout(adaptiveTimeout(RouterReadPolicy.timeout(path, requestParameters)), TimeUnit.MILLISECONDS)
                .build()
            val response = client.newCall(requestBuilder.build()).execute()

            response.use { response ->
                val bodyContent = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Takes "detail" from an error body when it is JSON, e.g. "RouterOS REST HTTP
                    // 400: no such command".
                    val routerError = runCatching { JSONObject(bodyContent).optString("detail") }.getOrDefault("")
                    return Result.failure(
                        Exception("RouterOS REST HTTP ${response.code}" + if (routerError.isNotBlank()) ": $routerError" else "")
                    )
                }
                val result = mutableListOf<Map<String, String>>()
                val trimmedBody = bodyContent.trim()
                when {
                    // An array gives one row per object, every value turned into text by
                    // optString.
                    trimmedBody.startsWith("[") -> {
                        val jsonArray = JSONArray(bodyContent)
                        for (index in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(index)
                            val map = mutableMapOf<String, String>()
                            val keys = item.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                map[key] = item.optString(key, "")
                            }
                            result += map
                        }
                    }

                    // A single object gives one row.
                    trimmedBody.startsWith("{") -> {
                        val jsonObject = JSONObject(bodyContent)
                        val map = mutableMapOf<String, String>()
                        val keys = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            map[key] = jsonObject.optString(key, "")
                        }
                        result += map
                    }

                    // A non-blank body that is not JSON fails; an empty body gives an empty list.
                    bodyContent.isNotBlank() -> {
                        return Result.failure(IOException("Réponse REST invalide : JSON attendu."))
                    }
                }
                Result.success(result)
            }
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    fun close() {
        // /quit is sent only on a binary session.
        if (transport == Transport.BINARY) {
            runCatching {
                // Best effort: ask the router to end the session, waiting at most one second.
                socket?.soTimeout = 1000
                writeSentence(listOf("/quit"))
            }
        }
        reader?.close()
        reader = null
        transport = null
        closeInternal()
    }

    // Errors while closing are swallowed; transport is left as it was so a later reconnect still
    // knows which path to use.
    internal fun closeInternal() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        socket = null
        inputStream = null
        outputStream = null
    }

    // Each word is sent as a length prefix plus its UTF-8 bytes, e.g. "é" counts as 2; a zero byte
    // ends the sentence. flush=false lets callers batch sentences.
    internal fun writeSentence(words: List<String>, flush: Boolean = true) {
        val output = outputStream ?: throw EOFException("Socket non connecté")
        words.forEach { word ->
            val bytes = word.toByteArray(Charsets.UTF_8)
            writeLength(bytes.size, output); output.write(bytes)
        }
        output.write(0)
        if (flush) output.flush()
    }

    // ===================== Helpers =====================

    // Decodes the variable-length (1 to 5 bytes) length prefix of a RouterOS word.
    private fun readLength(ins: InputStream): Int {
        // A first byte with the top bit clear is the length itself, 0 to 127.
        val c0 = ins.read()
        if (c0 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")

        return when {
            (c0 and 0x80) == 0x00 -> c0
            (c0 and 0xC0) == 0x80 -> {
                // Two bytes, e.g. 0x81 0x2C gives (0x01 shl 8) or 0x2C = 300.
                val c1 = ins.read()
                if (c1 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                ((c0 and 0x3F) shl 8) or c1
            }
            (c0 and 0xE0) == 0xC0 -> {
                val c1 = ins.read()
                val c2 = ins.read()
                if (c1 == -1 || c2 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                ((c0 and 0x1F) shl 16) or (c1 shl 8) or c2
            }
            (c0 and 0xF0) == 0xE0 -> {
                val c1 = ins.read()
                val c2 = ins.read()
                val c3 = ins.read()
                if (c1 == -1 || c2 == -1 || c3 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                ((c0 and 0x0F) shl 24) or (c1 shl 16) or (c2 shl 8) or c3
            }
            // 0xF0 is followed by a full four-byte length; first bytes 0xF1 to 0xFF are rejected
            // as unknown.
            c0 == 0xF0 -> {
                val c1 = ins.read()
                val c2 = ins.read()
                val c3 = ins.read()
                val c4 = ins.read()
                if (c1 == -1 || c2 == -1 || c3 == -1 || c4 == -1) throw EOFException("Connexion fermée par RouterOS (EOF)")
                (c1 shl 24) or (c2 shl 16) or (c3 shl 8) or c4
            }
            else -> throw IOException("Longueur de mot RouterOS inconnue.")
        }
    }

    // Reads words until the empty word that ends a sentence.
    internal fun readSentence(): List<String> {
        val ins = inputStream ?: throw EOFException("Socket non connecté")
        val out = ArrayList<String>()
        while (true) {
            val wordLen = readLength(ins)
            if (wordLen == 0) break
            // Words over 16 MiB are refused before any buffer is allocated.
            if (wordLen < 0 || wordLen > 16_777_216) {
                throw IOException("Mot RouterOS trop volumineux ou invalide.")
            }

            val b = ByteArray(wordLen)
            var off = 0
            // read may return fewer bytes than asked, so it loops until the word is complete.
            while (off < wordLen) {
                val r = ins.read(b, off, wordLen - off)
                if (r == -1) throw EOFException("Stream fermé par le routeur pendant la lecture du mot")
                off += r
            }
            out.add(String(b, Charsets.UTF_8))
        }
        // Marks activity only after a whole sentence has been read.
        lastIoNanos = System.nanoTime()
        return out
    }

    private fun rethrow(throwable: Throwable): RuntimeException { throw throwable }

    // Encodes a word length with the RouterOS variable-length prefix.
    private fun writeLength(len: Int, out: OutputStream) {
        // Inverse of readLength, e.g. 127 is one byte, 300 gives 0x81 0x2C, 0x200000 takes four
        // bytes.
        when {
            len < 0x80 -> out.write(len)
            len < 0x4000 -> {
                out.write((len shr 8) or 0x80)
                out.write(len and 0xFF)
            }
            len < 0x200000 -> {
                out.write((len shr 16) or 0xC0)
                out.write((len shr 8) and 0xFF)
                out.write(len and 0xFF)
            }
            len < 0x10000000 -> {
                out.write((len shr 24) or 0xE0)
                out.write((len shr 16) and 0xFF)
                out.write((len shr 8) and 0xFF)
                out.write(len and 0xFF)
            }
            else -> {
                out.write(0xF0)
                out.write((len shr 24) and 0xFF)
                out.write((len shr 16) and 0xFF)
                out.write((len shr 8) and 0xFF)
                out.write(len and 0xFF)
            }
        }
    }

    // MD5 over a zero byte, the password's UTF-8 bytes and the challenge, returned as 32 lowercase
    // hex characters.
    private fun md5LoginResponse(password: String, challenge: ByteArray): String {
        val md = MessageDigest.getInstance("MD5")
        md.update(0.toByte())
        md.update(password.toByteArray(Charsets.UTF_8))
        md.update(challenge)
        val out = md.digest()
        return out.joinToString("") { b -> "%02x".format(b) }
    }

    // Two hex digits per byte, e.g. "1f" gives 31.
    private fun hexStringToByteArray(input: String): ByteArray {
        val len = input.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(input[i], 16) shl 4) +
                    Character.digit(input[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    companion object {
        /**
         * Connect timeout for sockets and the base HTTP client; TIMEOUT_MS is the read timeout
         * after login and for the base client.
         */
        private const val CONNECT_TIMEOUT_MS = 8000
        private const val TIMEOUT_MS = 6000
        /**
         * Same text as the interception failure built in rescueChain.
         */
        const val HOTSPOT_INTERCEPT = "Les connexions de ce téléphone vers le routeur sont interceptées : même des ports que personne n'utilise « répondent », mais l'API ne répond jamais. Causes possibles : ce téléphone est sur le Wi-Fi du hotspot sans y être connecté, un proxy, ou une redirection (NAT) du port. Solutions : Winbox > IP > Hotspot > IP Bindings > + (adresse MAC de ce téléphone, Type « bypassed »), ou connectez ce téléphone au hotspot avec un ticket, ou vérifiez Winbox > IP > Firewall > NAT (aucune règle ne doit rediriger le port 8728)."
        private const val BINARY_PORT = 8728
        private const val BINARY_TLS_PORT = 8729
        private const val HTTP_PORT = 80
        private const val HTTPS_PORT = 443

        /**
         * A label and the console command shown with it.
         */
        data class RepairLine(val label: String, val command: String)

        fun isLanHost(host: String): Boolean {
            val normalized = host.trim().lowercase(Locale.ROOT)
            if (normalized == "localhost" || normalized.startsWith("127.", ignoreCase = false)) return true
            if (normalized.startsWith("10.")) return true
            if (normalized.startsWith("192.168.")) return true
            if (normalized.startsWith("172.")) {
                val second = normalized.split(".").getOrNull(1)?.toIntOrNull() ?: 0
                if (second in 16..31) return true
            }
            return false
        }

        fun cleanHost(raw: String): String {
            var host = raw.trim()
            if (host.startsWith("https://", true)) host = host.substring(8)
            if (host.startsWith("http://", true)) host = host.substring(7)
            host = host.substringBefore('/')
            host = host.substringBefore(':')
            return host.trim()
        }

        /**
         * Quotes the password when it holds any non-alphanumeric character, escaping backslash,
         * quote and $, e.g. pa$s becomes "pa\$s"; an empty password throws.
         */
        fun apiUserLines(password: String): List<RepairLine> {
            if (password.isEmpty()) throw IllegalArgumentException("Mot de passe requis.")
            val quoted = if (password.any { !it.isLetterOrDigit() && it !in "" }) {
                "\"" + password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
            } else password
            // Two group lines, one with rest-api and one without; the label names the version each
            // is for.
            return listOf(
                        RepairLine("Groupe (RouterOS v7 uniquement)", "/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api,rest-api"),
                        RepairLine("Groupe (RouterOS v6 uniquement)", "/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api"),
                        RepairLine("Compte de l'application", "/user add name=kawar group=kawar password=$quoted"),
                        RepairLine("Service API", "/ip service enable api")
            )
        }

        /**
         * One console line that tries each group variant, adds or updates the user, enables the
         * api service and adds a pre-hotspot NAT accept for the port, first at the top, otherwise
         * at the end.
         */
        fun oneLineRepair(password: String, port: Int = BINARY_PORT): String {
            if (password.isEmpty()) throw IllegalArgumentException("Mot de passe requis.")
            val quoted = if (password.any { !it.isLetterOrDigit() && it !in "" }) {
                "\"" + password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
            } else password
            return ":do {/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api,rest-api} on-error={:do {/user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api} on-error={}}; :do {/user add name=kawar group=kawar password=$quoted} on-error={/user set [find name=kawar] group=kawar password=$quoted disabled=no}; /ip service enable api; :do {/ip firewall nat add chain=pre-hotspot protocol=tcp dst-port=$port action=accept comment=KAWAR-API place-before=0} on-error={:do {/ip firewall nat add chain=pre-hotspot protocol=tcp dst-port=$port action=accept comment=KAWAR-API} on-error={}}; :put KAWAR-OK"
        }

        fun networkLines(routerIp: String, port: Int = BINARY_PORT): List<RepairLine> {
            val ip = cleanHost(routerIp)
            val parts = ip.split('.')
            // toIntOrNull gives null for non-numeric parts, and null is not in 0..255, so
            // "a.b.c.d" is rejected too.
            if (parts.size != 4 || parts.any { it.toIntOrNull() !in 0..255 }) throw IllegalArgumentException("Adresse IPv4 du routeur requise.")
            val network = parts.take(3).joinToString(".") + ".0/24"
            return listOf(
                        RepairLine("Service API", "/ip service enable api"),
                        RepairLine("Autoriser votre réseau", "/ip firewall filter add chain=input protocol=tcp dst-port=$port src-address=$network action=accept comment=KAWAR-API place-before=0"),
                        RepairLine("Exclure l'API du portail hotspot", "/ip firewall nat add chain=pre-hotspot protocol=tcp dst-address=$ip dst-port=$port action=accept comment=KAWAR-API place-before=0"),
                        RepairLine("Voir les adresses autorisées", "/ip service print")
            )
        }

        /**
         * Always quotes and escapes the password; the script creates the group and user when
         * missing, otherwise updates the user, clearing its address and enabling it.
         */
        fun apiUserScript(password: String): String {
            if (password.isEmpty()) throw IllegalArgumentException("Mot de passe requis.")
            val escaped = password.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
            return """
                # KAWAR CONNECT+ : compte reserve a l'application
                {
                :if ([:len [/user group find name="kawar"]] = 0) do={
                  :do { /user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api,rest-api } on-error={ /user group add name=kawar policy=local,ssh,reboot,read,write,policy,test,winbox,password,web,sensitive,api };
                };
                :if ([:len [/user find name="kawar"]] = 0) do={
                  /user add name=kawar group=kawar password="$escaped";
                } else={
                  /user set [find name="kawar"] group=kawar password="$escaped" address="" disabled=no;
                };
                /ip service set [find name="api"] disabled=no;
                :put "Compte kawar pret. Dans l'application, utilisez l'utilisateur kawar.";
                }
            """.trimIndent() + "\n"
        }

        /**
         * The script enables api, adds the trusted /24 to a non-empty address list that lacks it,
         * adds the filter rule once (found by comment) and the NAT rule only when a hotspot
         * exists. ${'$'} puts a literal $ for router-side variables.
         */
        fun repairScript(routerIp: String, port: Int = BINARY_PORT): String {
            val ip = cleanHost(routerIp)
            val parts = ip.split('.')
            if (parts.size != 4 || parts.any { it.toIntOrNull() !in 0..255 }) throw IllegalArgumentException("Adresse IPv4 du routeur requise.")
            val network = parts.take(3).joinToString(".") + ".0/24"
            return """
                # KAWAR CONNECT+ : réparation de l'accès de l'application
                {
                :local trusted "$network";
                /ip service set [find name="api"] disabled=no;
                :local old [/ip service get [find name="api"] address];
                :if ([:len ${'$'}old] > 0 && [:typeof [:find [:tostr ${'$'}old] ${'$'}trusted]] = "nil") do={
                  /ip service set [find name="api"] address=([:tostr ${'$'}old] . "," . ${'$'}trusted);
                };
                :if ([:len [/ip firewall filter find comment="KAWAR-API"]] = 0) do={
                  :do { /ip firewall filter add chain=input protocol=tcp dst-port=$port src-address=${'$'}trusted action=accept comment="KAWAR-API" place-before=0 } on-error={ /ip firewall filter add chain=input protocol=tcp dst-port=$port src-address=${'$'}trusted action=accept comment="KAWAR-API" };
                };
                :if ([:len [/ip hotspot find]] > 0 && [:len [/ip firewall nat find comment="KAWAR-API"]] = 0) do={
                  :do { /ip firewall nat add chain=pre-hotspot protocol=tcp dst-address=$ip dst-port=$port action=accept comment="KAWAR-API" place-before=0 } on-error={ /ip firewall nat add chain=pre-hotspot protocol=tcp dst-address=$ip dst-port=$port action=accept comment="KAWAR-API" };
                };
                :put ("Sessions API ouvertes : " . [:len [/user active find where via="api"]]);
                :put "Acces KAWAR repare. Reconnectez-vous depuis l'application.";
                }
            """.trimIndent() + "\n"
        }

        fun generateEnrollCommand(allowedSource: String = "", enableCloudDns: Boolean = false): String {
            val source = allowedSource.trim()
            val parts = source.split('/')
            if (parts.size != 2 || parts[0].split('.').size != 4 ||
                parts[0].split('.').any { it.toIntOrNull() !in 0..255 } ||
                parts[1].toIntOrNull() !in 1..32 || !source.matches(Regex("[0-9.]+/[0-9]+"))
            ) throw IllegalArgumentException("Indiquez le réseau local/VPN autorisé (ex. 192.168.88.0/24), pas 0.0.0.0/0.")
            return """
# KAWAR : API binaire sur réseau LOCAL/VPN uniquement.
# Le DNS Cloud ne crée pas de tunnel et ne contourne pas le NAT.
# Aucun service Web/REST ni port 80 n'est ouvert.
{
:local trusted "$source";
:local api [/ip service find where name="api"];
:local old [/ip service get ${'$'}api address];
:if ([:len ${'$'}old] = 0) do={ /ip service set ${'$'}api address=${'$'}trusted; } else={
  :if ([:typeof [:find [:tostr ${'$'}old] ${'$'}trusted]] = "nil") do={
    /ip service set ${'$'}api address=([:tostr ${'$'}old] . "," . ${'$'}trusted);
  };
};
/ip service set ${'$'}api disabled=no;
:put ("API active sur le port existant : " . [/ip service get ${'$'}api port]);
:put "Le pare-feu doit autoriser ce reseau de confiance. Aucune regle globale ajoutee.";
${if (enableCloudDns) "/ip cloud set ddns-enabled=yes; /ip cloud force-update;\n:put (\"DNS Cloud : \" . [/ip cloud get dns-name]);" else "# DNS Cloud non modifie."}
}
            """.trimIndent() + "\n"
        }
    }

    // Which path transport routes commands through.
    enum class Transport { BINARY, REST }
}

/** Adresse saisie ramenée à l'hôte nu : sans schéma, chemin, crochets IPv6 ni port. */
fun normalizeRouterHostInput(host: String): String {
    // For example "[fe80::1]:8728" gives "fe80::1", "host:8728" gives "host", and "fe80::1" is
    // kept whole; leading '=' is dropped, and the scheme prefixes match only in lowercase.
    val cleaned = host.trim()
        .removePrefix("http://").removePrefix("https://")
        .removePrefix("[")
        .substringBefore("/").substringBefore("]")
        .trim()
        .trimStart('=')
        .trim()
    // One colon is host:port; more than one is an IPv6 literal and stays whole.
    return if (cleaned.count { it == ':' } == 1) cleaned.substringBefore(':') else cleaned
}

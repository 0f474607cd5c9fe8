package com.example.mikrotik

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Client RouterOS : API binaire ou, selon le port choisi, API REST Web.
 */
class RouterOsApi(
    private val host: String,
    private val user: String,
    private val pass: String,
    port: Int = 8728,
    useSsl: Boolean = false,
    private val rejectLanHosts: Boolean = false,
    val accessGuard: () -> Unit = {},
    val readOnly: Boolean = false,
    private val allowRestFallback: Boolean = false,
    private val loginReadTimeoutMs: Int = 45000,
    private val rescue: Boolean = true
) : RouterAcknowledgedBatchTransport {
    private var commandSequence = 0L
    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
        private set
    private var reader: RouterOsApi? = null

    @Volatile
    private var lastIoNanos = 0L
    @Volatile
    private var lastLoginMethod: String? = null
    @Volatile
    private var loginLatencyMs = 0L
    @Volatile
    private var stageListener: ((RouterConnectionStage) -> Unit)? = null
    @Volatile
    private var tlsAnonymous = false
    @Volatile
    private var tlsPinned: String? = null

    var port: Int = port
        private set
    var useSsl: Boolean = useSsl
        private set
    val cleanedHost = RouterOsApi.cleanHost(host)

    private var idleReconnectMs: Long = 90_000L

    private val httpClient by lazy {
        // Retry is disabled so a failed login is not silently sent again. Connect waits 8 s; reads
        // and writes wait 6 s.
        OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }
    private var transport: RouterOsApi.Transport? = null
    // False until a connection succeeds, because transport stays null.
    val usesRest: Boolean get() = transport == Transport.REST

    // Sérialise l'accès à la connexion.
    val socketMutex = Mutex()

    /** Nom -> identifiant confirmé par le routeur. */
    private val createdIds = ConcurrentHashMap<String, String>()
    // Returns null for any name the router never acknowledged.
    override fun acknowledgedId(name: String): String? = createdIds[name]

    /** Adresse IPv4 locale de la prise, ou null si elle n'est pas connue. */
    fun localAddress(): String? {
        val address = socket?.localAddress?.hostAddress ?: return null
        return if (Regex("\\d+\\.\\d+\\.\\d+\\.\\d+").matches(address)) address else null
    }

    @Synchronized
    fun readConnection(): RouterOsApi = this

    /**
     * Se connecte, choisit le transport (REST Web sur 80/8080 en clair ou 443 en TLS,
     * binaire sinon), s'authentifie et renvoie l'identité du routeur.
     */
    suspend fun connectAndTest(): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        // The lock is held for the whole attempt, including the REST test and any fallback, so
        // other users of socketMutex wait until it finishes.
        socketMutex.withLock {
            if (cleanedHost.isBlank()) {
                return@withLock Result.failure(IllegalArgumentException("Veuillez saisir l'adresse IP ou Cloud DNS du routeur."))
            }
            // The local-address check applies only when rejectLanHosts is set.
            if (rejectLanHosts && isLanHost(cleanedHost)) {
                return@withLock Result.failure(
                    IllegalStateException("Adresse locale/VPN détectée ($cleanedHost). " +
                        "Désactivez l’option de rejet des adresses locales pour cette connexion " +
                        "de confiance. Un DNS Cloud seul ne crée pas de tunnel.")
                )
            }
            // && binds tighter than ||, so REST is chosen only for plain HTTP on 80 or 8080, or
            // TLS on 443; every other combination uses the binary API.
            val r: Result<Map<String, String>> = if (!useSsl && port in setOf(80, 8080) || useSsl && port == 443) {
                try {
                    val identity = testRestApi()
                    transport = Transport.REST
                    return@withLock Result.success(identity)
                } catch (e: Exception) {
                    val m = e.message ?: ""
                    // The first matching substring wins, so 401 is checked before 403, and both
                    // before the version hint.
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
                    val identity = performBinaryLoginAndGetIdentity()
                    transport = Transport.BINARY
                    ConnectionLog.add(cleanedHost, port, if (useSsl) "API-SSL" else "API",
                        "connecté", true, "identité " + identity["name"])
                    Result.success(identity)
                } catch (e: Exception) {
                    // Closes the half-open binary session before any fallback or rescue runs, so
                    // no stale streams remain.
                    closeInternal()
                    if (allowRestFallback) {
                        // Repli sur l'API REST Web, même hôte et même port.
                        runCatching { testRestApi() }.onSuccess {
                            transport = Transport.REST
                            ConnectionLog.add(cleanedHost, port, "REST", "connecté", true, "repli Web sur le même port")
                            return@withLock Result.success(it)
                        }
                    }
                    rescueChain(e)
                }
            }
            r
        }
    }

    /** Étape de la connexion où l'échec s'est produit, en clair. */
    private fun stageOf(e: Exception): String {
        if (e is RouterConnectionFailure) return when (e.stage) {
            RouterConnectionStage.TCP -> "TCP (connexion réseau)"
            RouterConnectionStage.TLS -> "TLS (négociation sécurisée)"
            RouterConnectionStage.LOGIN -> "authentification"
            RouterConnectionStage.IDENTITY -> "lecture de l'identité"
        }
        val m = e.message ?: ""
        // Any exception that is not a RouterConnectionFailure counts as an authentication failure
        // unless its message says "not allowed".
        return if (m.contains("not allowed", ignoreCase = true)) "politique refusée" else "authentification"
    }

    /** La cause nue, telle que le réseau ou le routeur l'a prononcée. */
    private fun rawOf(e: Exception): String
        = buildString {
            append(e::class.java.simpleName)
            // Messages are capped at 220 characters and the cause at 160; only one level of cause
            // is shown, and only if it is an Exception.
            e.message?.let { append(" : "); append(it.take(220)) }
            (e.cause as? Exception)?.let {
                append(" ← "); append(it::class.java.simpleName)
                it.message?.let { m -> append(" : "); append(m.take(160)) }
            }
        }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8000
        private const val TIMEOUT_MS = 6000
        const val HOTSPOT_INTERCEPT = "Les connexions de ce téléphone vers le routeur sont interceptées : même des ports que personne n'utilise « répondent », mais l'API ne répond jamais. Causes possibles : ce téléphone est sur le Wi-Fi du hotspot sans y être connecté, un proxy, ou une redirection (NAT) du port. Solutions : Winbox > IP > Hotspot > IP Bindings > + (adresse MAC de ce téléphone, Type « bypassed »), ou connectez ce téléphone au hotspot avec un ticket, ou vérifiez Winbox > IP > Firewall > NAT (aucune règle ne doit rediriger le port 8728)."
    }

    enum class Transport { BINARY, REST }
}

package com.example.mikrotik

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RouterOsApi(
    host: String,
    var port: Int,
    private val username: String,
    private val password: String,
    private val readOnly: Boolean = true,
    private val accessGuard: () -> Unit = {},
    private val allowRestFallback: Boolean = false,
    private var transport: Transport = Transport.BINARY,
    private val onTransportUnsecured: () -> Unit = {},
    private val useTls: Boolean = false,
    private val resolver: ((String) -> List<InetAddress>)? = null,
    private val directInterfaces: InterfaceCache? = null
) : RouterAcknowledgedBatchTransport {
    enum class Transport {
        BINARY,
        REST
    }

    val cleanedHost = normalizeRouterHostInput(host)

    private val socketMutex = Mutex()

    private suspend fun executeRequest(
        path: String,
        params: Map<String, String>,
        queries: List<String>,
        page: Pair<Int, Int>?,
        onRows: ((List<Map<String, String>>) -> Unit)? = null
    ): Result<List<Map<String, String>>> = withContext(Dispatchers.IO) {
        // Checked before taking the lock so a refused call does not wait behind another request.
        try {
            accessGuard()
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
        socketMutex.withLock {
            try {
                // Checked again under the lock because the guard's answer may change while
                // waiting.
                accessGuard()
                // Read-only connections accept only print paths, /tool/profile, and one-shot
                // monitor-traffic.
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
                // REST cannot page or stream rows, so such reads fail instead of returning a full
                // unpaged list.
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
                if (!isSocketLive) {
                    try {
                        performBinaryLoginAndGetIdentity()
                        transport = Transport.BINARY
                    } catch (e: Exception) {
                        closeInternal()
                        // Fall back to REST only when this connection has not yet worked over
                        // binary and fallback is allowed. The transport switches to REST only if
                        // that REST call succeeds.
                        return@withLock if (transport == Transport.BINARY) {
                            Result.failure(IOException("Reconnexion au service API impossible.", e))
                        } else if (!allowRestFallback) {
                            Result.failure(IOException("Reconnexion API impossible.", e))
                        } else {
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
                    // A cancelled read leaves the reply half-consumed on the socket, so the socket
                    // is dropped before the cancellation is rethrown. Swallowing it would break
                    // structured cancellation.
                    if (e is CancellationException) {
                        closeInternal()
                        throw e
                    }
                    // Streamed rows may already have reached the caller, so the socket is not
                    // reused after any failure in a streamed read.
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
                            // One retry on a fresh login, only for a plain snapshot cut mid-read.
                            // Streamed views are never retried, and the outcome is logged either
                            // way.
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
                            // A failed retry leaves no usable session, so the connection is closed
                            // and the original error is reported.
                            result.getOrNull().also { if (it == null) closeInternal() }
                        } else null
                        if (recovery != null) return@withLock Result.success(recovery)
                        return@withLock Result.failure(
                            IOException("Lecture interrompue ($path) : ${e.message ?: e.javaClass.simpleName}. Réessayez.", e)
                        )
                    }
                    Result.failure(e)
                }
            }
        }
    }

    companion object

}

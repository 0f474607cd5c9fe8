/*
 * Runs one WireGuard tunnel to a router chosen by id and keeps a server-side lease for it in step
 * with the local GoBackend. connect holds a mutex while it makes a fresh key pair, gets a
 * configuration from the repository and checks it. It then starts the foreground service, waits
 * for it to report ready, brings the tunnel up and launches a loop that renews the lease, polls
 * router status and stops on fatal or repeated errors. disconnect takes the same mutex, cancels
 * that loop, stops the tunnel locally and releases the lease. Every transition is published
 * through the status flow, and the loop also reads that flow to decide whether to keep running.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object KawarVpn {
    /**
     * Snapshot for observers: running, routerId and routerIp are filled only once the tunnel is
     * up, and the default instance means idle with an optional message.
     */
    data class Status(
        val running: Boolean = false,
        val routerId: String? = null,
        val routerIp: String = "",
        val message: String = ""
    )

    /**
     * Each transition replaces the whole Status instead of copying fields, so stale router data
     * never survives a reset.
     */
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * SupervisorJob stops a failed renewal loop from cancelling the scope, so a later connect can
     * still launch a new one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes connect and disconnect run one at a time, so a disconnect cannot interleave with a
     * connect that is still bringing the tunnel up.
     */
    private val lock = Mutex()
    private var renewJob: Job? = null
    /**
     * Key registered with the server for the current tunnel; disconnect needs it to release the
     * lease, and stopLocal clears it.
     */
    private var publicKey: String? = null
    private var ownerUid: String? = null

    /**
     * Created on the first connect from the application context and reused after that.
     */
    internal var backend: GoBackend? = null
    internal val tunnel = object : Tunnel {
        override fun getName() = "KAWAR"
        override fun onStateChange(newState: Tunnel.State) {
            // A DOWN report resets status to idle, which makes running false, so the renewal loop
            // leaves its while condition on its next check.
            if (newState == Tunnel.State.DOWN) _status.value = Status(message = "VPN déconnecté.")
        }
    }

    /**
     * Throws before any server request if a tunnel is already running or no user is signed in. Any
     * failure after the connect request stops the service and releases the lease before the error
     * is rethrown.
     */
    suspend fun connect(context: Context, repository: CentralRepository, routerId: String) {
        lock.withLock {
            check(!_status.value.running) { "Déconnectez le tunnel actuel avant de changer de routeur." }
            val uid = repository.currentUid ?: error("Connectez-vous à votre compte.")
            val keys = KeyPair()
            val pub = keys.publicKey.toBase64()
            val basePayload = JSONObject().put("routerId", routerId).put("publicKey", pub).put("multi", true)
            val cfg = repository.vpnRequest("connect", basePayload)
            try {
                val ip = cfg.getString("routerIp")
                val clientAddress = cfg.getString("address")
                val serverPublicKey = cfg.getString("serverPublicKey")
                // Only accept the expected tunnel addressing, endpoint and key format from the server
                check(
                    ip.matches(Regex("10\\.7[68]\\.\\d{1,3}\\.\\d{1,3}")) &&
                        clientAddress.matches(Regex("10\\.(79|80)\\.\\d{1,3}\\.\\d{1,3}/32")) &&
                        cfg.getString("allowedIps") == "$ip/32" &&
                        cfg.getString("endpoint") == "vpn-gateway.example:51820" &&
                        serverPublicKey.matches(Regex("[A-Za-z0-9+/]{43}=")),
                ) { "Configuration VPN refusée." }
                // Built only from values checked above; the endpoint is the literal that was
                // compared, not the string the server sent.
                val wg = """
                    [Interface]
                    PrivateKey = ${keys.privateKey.toBase64()}
                    Address = $clientAddress
                    MTU = 1380
                    [Peer]
                    PublicKey = $serverPublicKey
                    Endpoint = vpn-gateway.example:51820
                    AllowedIPs = $ip/32
                    PersistentKeepalive = 25
                """.trimIndent()
                withContext(Dispatchers.IO) {
                    val current = backend ?: GoBackend(context.applicationContext).also { backend = it }
                    ContextCompat.startForegroundService(context, Intent(context, KawarTunnelService::class.java))
                    // Waits up to 15 s for the service to report ready; a timeout throws and falls
                    // into the cleanup catch below.
                    withTimeout(15_000) { KawarTunnelService.ready.await() }
                    current.setState(tunnel, Tunnel.State.UP, Config.parse(ByteArrayInputStream(wg.toByteArray())))
                }
                // Set only after setState succeeded, so disconnect never releases a key for a
                // tunnel that never came up.
                publicKey = pub
                ownerUid = uid
                _status.value = Status(true, routerId, ip, "Tunnel démarré ; vérification du routeur…")
                renewJob?.cancel()
                // Keeps the lease alive and polls the router state while the tunnel runs
                renewJob = scope.launch {
                    var errors = 0
                    var lastRenew = 0L
                    // Exits after cancellation, after stopLocal, or after a DOWN callback resets
                    // status.
                    while (isActive && status.value.running) {
                        try {
                            check(repository.currentUid == uid) { "Session terminée." }
                            // Renews at most every 2 minutes; because lastRenew starts at 0, the
                            // first pass always renews.
                            if (System.currentTimeMillis() - lastRenew > 120_000) {
                                repository.vpnRequest("renew", JSONObject().put("routerId", routerId).put("publicKey", pub).put("multi", true))
                                lastRenew = System.currentTimeMillis()
                            }
                            val st = repository.vpnRequest("status", JSONObject().put("routerId", routerId))
                            // A handshake counts as fresh within the last 3 minutes; a missing
                            // field gives 0, which is never fresh.
                            val fresh = st.optLong("phoneHandshakeAt") > System.currentTimeMillis() - 180_000
                            val routerOnline = st.optBoolean("routerOnline")
                            val detail = when {
                                fresh && routerOnline -> "Tunnel établi. Routeur joignable à $ip sur les ports API 8728/8729."
                                fresh && !routerOnline -> "Téléphone connecté ; le routeur ne répond pas au tunnel. Vérifiez qu'il est allumé et relié à Internet."
                                else -> "En attente de la connexion chiffrée du téléphone…"
                            }
                            _status.value = Status(true, routerId, ip, detail)
                            errors = 0
                        } catch (e: Exception) {
                            // Rethrows cancellation so cancelAndJoin in disconnect really ends the
                            // loop instead of the cancellation being counted as an error.
                            if (e is CancellationException) throw e
                            errors += 1
                            val rawMessage = e.message.orEmpty()
                            // An expired lease is recovered by requesting a new one for the same key pair
                            if (rawMessage.contains("bail VPN a expiré")) {
                                val renewal = runCatching {
                                    val renewed = repository.vpnRequest("connect", basePayload)
                                    val renewedAddress = renewed.getString("address")
                                    check(renewed.getString("routerIp") == ip && renewedAddress.matches(Regex("10\\.(79|80)\\.\\d{1,3}\\.\\d{1,3}/32")) &&
                                        renewed.getString("serverPublicKey") == serverPublicKey) { "Configuration VPN refusée." }
                                    // Only the Address line changes; the peer key and AllowedIPs
                                    // stay valid because the check above requires the same router
                                    // IP and server key.
                                    val renewedConfig = wg.replace(Regex("Address = .+"), "Address = $renewedAddress")
                                    backend?.setState(tunnel, Tunnel.State.UP, Config.parse(ByteArrayInputStream(renewedConfig.toByteArray())))
                                }
                                if (renewal.isSuccess) {
                                    lastRenew = System.currentTimeMillis(); errors = 0
                                    _status.value = Status(true, routerId, ip, "Bail VPN renouvelé automatiquement ; vérification du routeur…")
                                    delay(5_000); continue
                                }
                            }
                            // Fatal when the signed-in user has changed or the message contains
                            // one of these phrases; such errors stop at once without retrying.
                            val fatal = repository.currentUid != uid ||
                                listOf("Session terminée", "session a changé", "autorisation de ce routeur", "Connectez-vous").any { rawMessage.contains(it) }
                            // With a 10 s delay after each failure, eight failures in a row mean
                            // about 80 s of waiting plus request time before the tunnel is
                            // stopped.
                            if (fatal || errors >= 8) {
                                stopLocal()
                                _status.value = Status(
                                    false,
                                    message = if (fatal) (e.message ?: "VPN interrompu. Reconnectez-vous.")
                                    else "Serveur VPN injoignable depuis plusieurs minutes.",
                                )
                                break
                            }
                            _status.value = Status(true, routerId, ip, "Contrôle du tunnel momentanément impossible ($errors/8) : le tunnel reste ouvert, nouvel essai…")
                            // From the second failure in a row, clearing lastRenew forces a
                            // renewal on the next successful pass.
                            if (errors >= 2) lastRenew = 0L
                        }
                        // Polls every 10 s while errors persist and every 15 s otherwise.
                        delay(if (errors > 0) 10_000 else 15_000)
                    }
                }
            } catch (error: Exception) {
                // The disconnect request is wrapped so that its own failure cannot replace the
                // original error, which is rethrown.
                context.stopService(Intent(context, KawarTunnelService::class.java))
                runCatching { repository.vpnRequest("disconnect", basePayload) }
                throw error
            }
        }
    }

    /**
     * When nothing is connected, routerId and publicKey are null, so no server request is sent and
     * only the local reset runs.
     */
    suspend fun disconnect(repository: CentralRepository) {
        lock.withLock {
            // Cancelling first keeps the loop from publishing a running status after the stop
            // below.
            renewJob?.cancelAndJoin(); renewJob = null
            // Read before stopLocal, because stopLocal resets status and clears publicKey.
            val current = status.value.routerId
            val pub = publicKey
            withContext(Dispatchers.IO) { stopLocal() }
            if (current != null && pub != null) {
                runCatching { repository.vpnRequest("disconnect", JSONObject().put("routerId", current).put("publicKey", pub).put("multi", true)) }
            }
        }
    }

    /**
     * Called from disconnect under the lock and from the renewal loop without it; backend errors
     * are swallowed, so the state is reset in either case.
     */
    internal fun stopLocal() {
        runCatching { backend?.setState(tunnel, Tunnel.State.DOWN, null) }
        publicKey = null; ownerUid = null
        _status.value = Status(message = "VPN déconnecté.")
    }
}

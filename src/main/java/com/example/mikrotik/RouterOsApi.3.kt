package com.example.mikrotik

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.max

class RouterOsApi : RouterAcknowledgedBatchTransport {
    internal enum class Transport {
        BINARY,
        REST
    }

    private var useSsl = false
    private var port = 0
    private var cleanedHost: String = ""

    internal var socket: Socket? = null
    internal var transport: Transport? = null

    // Instant (System.nanoTime) de la dernière lecture/écriture socket :
    // sert à décider si la session a dépassé le seuil d'inactivité.
    @Volatile private var lastIoNanos: Long = 0L

    @Volatile var lastLoginMethod: String? = null
    @Volatile var tlsPinned: String? = null
    @Volatile var tlsAnonymous: Boolean = false
    @Volatile var loginLatencyMs: Long = 0L
        private set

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
                // A zero-length word ends the sentence, so the router answers this lone /login.
                out.write(0)
                out.flush()
                // A positive first reply word counts as alive; otherwise check throws and the
                // probe returns null. Elapsed time includes the connect.
                check(readLength(ins) > 0)
                System.currentTimeMillis() - started
            }
        }.getOrNull()

    /**
     * True only if both ports accept a connection within 2.5 s each.
     */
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
        // lastIoNanos of zero means no I/O recorded yet, so nothing is closed.
        if (transport != Transport.BINARY || socket == null || lastIoNanos == 0L) return
        // Nanoseconds to milliseconds: a 200_000_000_000 ns gap gives 200_000 ms, at least the
        // default 180_000, so the session is closed.
        val idleMs = (System.nanoTime() - lastIoNanos) / 1_000_000
        if (idleMs < idleReconnectMs) return
        runCatching {
            // Short timeout keeps /quit from blocking; its failure is ignored and the socket is
            // closed anyway.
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

    /**
     * Checks only local socket flags, so a peer that has dropped can still read as live.
     */
    internal fun isSocketLive(): Boolean {
        val s = socket ?: return false
        return s.isBound && s.isConnected && !s.isClosed &&
            !s.isInputShutdown && !s.isOutputShutdown
    }

    var idleReconnectMs: Long = 180_000L
}

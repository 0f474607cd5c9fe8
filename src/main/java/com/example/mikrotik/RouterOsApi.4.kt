package com.example.mikrotik

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

// Login and connection sequence, TLS fallback handling, connection steps
// and the REST version check.
class RouterOsApi(
    private val user: String,
    private val pass: String,
    private val loginReadTimeoutMs: Int,
    private var port: Int,
    private var useSsl: Boolean,
    private val cleanedHost: String
) : RouterAcknowledgedBatchTransport {
    @Volatile
    var stageListener: ((RouterConnectionStage) -> Unit)? = null

    internal var socket: Socket? = null
    private var inputStream: InputStream? = null
    internal var outputStream: OutputStream? = null

    @Volatile private var tlsAnonymous = false
    @Volatile private var tlsPinned: String? = null
    @Volatile private var loginLatencyMs: Long = 0L
    @Volatile private var lastLoginMethod: String? = null

    private inline fun <T> connectionStep(stage: RouterConnectionStage, timeoutMs: Int, block: () -> T): T =
        try {
            runCatching { stageListener?.invoke(stage) }
            block()
        } catch (error: IOException) {
            throw RouterConnectionFailure(stage, cleanedHost, port, timeoutMs, error)
        }

    internal fun performBinaryLoginAndGetIdentity(): Map<String, String> {
        closeInternal()
        val newSocket = if (useSsl) SSLSocketFactory.getDefault().createSocket() else Socket()
        socket = newSocket
        newSocket.tcpNoDelay = true
        newSocket.keepAlive = true
        newSocket.soTimeout = loginReadTimeoutMs

        connectionStep(RouterConnectionStage.TCP, 8000) {
            newSocket.connect(InetSocketAddress(cleanedHost, port), 8000)
        }

        if (newSocket is SSLSocket) {
            connectionStep(RouterConnectionStage.TLS, loginReadTimeoutMs) {
                val sslSocket = newSocket
                val params = sslSocket.sslParameters
                params.endpointIdentificationAlgorithm = "HTTPS"
                sslSocket.sslParameters = params
                try {
                    // Certificat reconnu par le système ; sinon repli sur l'épinglage TLS.
                    sslSocket.startHandshake()
                } catch (e: SSLException) {
                    // Seul un rejet TLS mène à l'épinglage ; toute autre erreur remonte.
                    closeInternal()
                    val previousPin = TlsPins.get(cleanedHost, port)
                    try {
                        val pinnedFactory = TlsPins.socketFactory(previousPin)
                        val pinnedSocket = (pinnedFactory.createSocket() as SSLSocket).apply {
                            tcpNoDelay = true
                            keepAlive = true
                            soTimeout = loginReadTimeoutMs
                        }
                        socket = pinnedSocket
                        pinnedSocket.connect(InetSocketAddress(cleanedHost, port), 8000)
                        pinnedSocket.startHandshake()
                        val fingerprint = TlsPins.fingerprint(pinnedSocket.session.peerCertificates.first())
                        if (previousPin != null && previousPin != fingerprint) {
                            throw SSLPeerUnverifiedException(
                                "Le certificat du routeur a changé."
                            )
                        }
                        if (previousPin == null) TlsPins.put(cleanedHost, port, fingerprint)
                        tlsPinned = fingerprint
                        tlsAnonymous = false
                        inputStream = BufferedInputStream(pinnedSocket.getInputStream(), 32768)
                        outputStream = BufferedOutputStream(pinnedSocket.getOutputStream(), 32768)
                    } catch (inner: SSLException) {
                        if (inner is SSLPeerUnverifiedException) throw inner
                        if (previousPin != null) throw inner
                        // Aucun certificat accepté et aucune empreinte connue : repli sur un
                        // canal TLS à chiffrement anonyme (ADH), chiffré mais sans
                        // authentification du routeur.
                        closeInternal()
                        socket = Socket().apply {
                            tcpNoDelay = true
                            keepAlive = true
                            soTimeout = loginReadTimeoutMs
                        }
                        socket!!.connect(InetSocketAddress(cleanedHost, port), 8000)
                        val streams = try {
                            AnonTls.open(socket!!.getInputStream(), socket!!.getOutputStream())
                        } catch (anonError: IOException) {
                            throw SSLHandshakeException(
                                "Ni certificat ni chiffrement anonyme (ADH) accepté : ${anonError.message?.take(80)}"
                            )
                        }
                        val (newInput, newOutput) = streams
                        tlsPinned = null
                        tlsAnonymous = true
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

        if (socket === newSocket) {
            inputStream = BufferedInputStream(newSocket.getInputStream(), 32768)
            outputStream = BufferedOutputStream(newSocket.getOutputStream(), 32768)
        }
        val activeSocket = socket!!
        val loginStart = System.nanoTime()

        val response = connectionStep(RouterConnectionStage.LOGIN, loginReadTimeoutMs) {
            writeSentence(listOf("/login", "=name=$user", "=password=$pass"))
            readSentence()
        }
        loginLatencyMs = (System.nanoTime() - loginStart) / 1_000_000
        lastLoginMethod = "plain"
        var isDone = false
        for (item in response) {
            if (item == "!done") isDone = true
            if (item.startsWith("!trap")) {
                val errMsg = response.firstOrNull { it.startsWith("=message=") }?.substring(9)
                    ?: "Authentication error"
                throw Exception("Échec de connexion MikroTik: $errMsg")
            }
        }
        val challenge = response.firstOrNull { it.startsWith("=ret=") }
        // Ancienne méthode MD5 : le routeur renvoie un challenge (=ret=) au lieu de valider le login.
        if (!isDone || challenge != null) {
            val challengeLine = challenge
                ?: throw Exception("Réponse inattendue lors de la connexion RouterOS.")
            lastLoginMethod = "challenge"
            val chalHex = challengeLine.substring(5)
            val authResponse = md5LoginResponse(pass, hexStringToByteArray(chalHex))
            val loginReply = connectionStep(RouterConnectionStage.LOGIN, loginReadTimeoutMs) {
                writeSentence(listOf("/login", "=name=$user", "=response=00$authResponse"))
                readSentence()
            }
            if (!loginReply.contains("!done")) {
                val errMsg = loginReply.firstOrNull { it.startsWith("=message=") }?.substring(9)
                    ?: loginReply.firstOrNull { it.startsWith("=ret=") }?.substring(5)
                    ?: "cannot log in"
                throw Exception("Échec de connexion MikroTik (ancienne méthode MD5, RouterOS < 6.43) : $errMsg")
            }
        }

        val identity = connectionStep(RouterConnectionStage.IDENTITY, loginReadTimeoutMs) {
            executeBinaryCommandInternal(
                "/system/identity/print",
                emptyMap(),
                emptyList(),
                timeoutMs = loginReadTimeoutMs.toLong()
            )
        }
        activeSocket.soTimeout = 6000
        val name = identity.firstOrNull()?.get("name") ?: "MikroTik"
        return mapOf("name" to name, "status" to "live")
    }

    private fun testRestApi(): Map<String, String> {
        val start = System.nanoTime()
        val resource = executeRestCommand("/system/resource/print", mapOf(".proplist" to "version")).getOrThrow()
        val version = resource.firstOrNull()?.get("version") ?: ""
        val match = Regex("^(\\d+)\\.(\\d+)").find(version)
            ?: error("Version REST non vérifiable.")
        val major = match.groupValues[1].toInt()
        // REST exige RouterOS 7.1 ou plus récent.
        check(major > 7 || (major == 7 && match.groupValues[2].toInt() >= 1)) {
            "REST nécessite RouterOS 7.1 ou plus."
        }
        val identity = executeRestCommand("/system/identity/print", emptyMap(), emptyList()).getOrThrow()
        val name = identity.firstOrNull()?.get("name") ?: "MikroTik"
        loginLatencyMs = (System.nanoTime() - start) / 1_000_000 / 2
        return mapOf("name" to name, "status" to "live")
    }
}
